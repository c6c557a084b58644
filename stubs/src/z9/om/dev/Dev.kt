// Stand-in for the daemon that loads the driver: the device entity and its enums.
package z9.om.dev

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.Inheritance
import javax.persistence.InheritanceType
import javax.persistence.ManyToOne
import z9.om.Account
import z9.om.Site
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.DoorModeType

enum class DevPlatform { DORMAKABA_EPLEX }
enum class DevMod { IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION, IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY, DOOR_DORMAKABA_EPLEX }
enum class DevType { CONTROLLER, DOOR }
enum class DevUse { IO_CONTROLLER_SECONDARY }

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
abstract class Dev {
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int? = null
  var name: String? = null
  var enabled: Boolean? = null
  var devPlatform: DevPlatform? = null
  var devMod: DevMod? = null
  var devUse: DevUse? = null
  var externalId: String? = null
  var serialNum: String? = null
  var timeZone: String? = null
  var node: String? = null
  @ManyToOne var physicalParent: Dev? = null
  @ManyToOne var site: Site? = null
  @ManyToOne var account: Account? = null
  // Aspect states, written through DbFacade.changeDevAspectState
  var commState: CommState? = null
  var commActivityState: CommActivityState? = null
  var commEncryptionState: CommEncryptionState? = null
  var commOfflineReason: CommOfflineReason? = null
  var batteryState: BatteryState? = null
  var doorMode: DoorModeType? = null
  var externalState: String? = null

  abstract val devType: DevType
}
