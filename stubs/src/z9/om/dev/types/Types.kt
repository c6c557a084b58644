// Stand-in for the daemon that loads the driver: the Controller and Door devices and door modes.
package z9.om.dev.types

import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import z9.om.dev.Dev
import z9.om.dev.DevType

enum class DoorModeStaticState { LOCKED, UNLOCKED }
enum class DoorModeType { STATIC_STATE_LOCKED, STATIC_STATE_UNLOCKED, EMERGENCY_STATIC_STATE_LOCKED, EMERGENCY_STATIC_STATE_UNLOCKED }

/** A door mode as asked for by the operator. */
class DoorMode(val staticState: DoorModeStaticState?, val emergency: Boolean?)

@Embeddable
class ControllerConfig {
  var language: String? = null
  var devInitiatesConnection: Boolean? = null
}

@Entity
class Controller : Dev() {
  @Embedded var controllerConfig = ControllerConfig()
  // Connection settings of an integration controller; all optional.
  var address: String? = null
  var port: Int? = null
  var username: String? = null
  var password: String? = null
  var disableEncryption: Boolean? = null

  override val devType get() = DevType.CONTROLLER
}

@Entity
class Door : Dev() {
  override val devType get() = DevType.DOOR
}
