// Stand-in for the daemon that loads the driver: changes to one aspect of a device's state.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.Dev
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.DoorModeType

/** Sets one aspect of a device; evtBuilder's event is saved only when the aspect changed. */
abstract class DevAspectStateDelta(val evtBuilder: EvtBuilder?) {
  /** Applies the delta and answers whether the device changed. */
  abstract fun applyTo(dev: Dev): Boolean
}

class CommStateDelta(val commState: CommState, evtBuilder: EvtBuilder? = null) : DevAspectStateDelta(evtBuilder) {
  override fun applyTo(dev: Dev): Boolean {
    // An offline reason only means something while offline.
    if (commState == CommState.ONLINE) dev.commOfflineReason = null
    return (dev.commState != commState).also { dev.commState = commState }
  }
  override fun toString() = "commState=$commState"
}

class CommActivityStateDelta(val commActivityState: CommActivityState) : DevAspectStateDelta(null) {
  override fun applyTo(dev: Dev) = (dev.commActivityState != commActivityState).also { dev.commActivityState = commActivityState }
  override fun toString() = "commActivityState=$commActivityState"
}

class CommEncryptionStateDelta(val commEncryptionState: CommEncryptionState) : DevAspectStateDelta(null) {
  override fun applyTo(dev: Dev) = (dev.commEncryptionState != commEncryptionState).also { dev.commEncryptionState = commEncryptionState }
  override fun toString() = "commEncryptionState=$commEncryptionState"
}

class CommOfflineReasonDelta(val commOfflineReason: CommOfflineReason?) : DevAspectStateDelta(null) {
  override fun applyTo(dev: Dev) = (dev.commOfflineReason != commOfflineReason).also { dev.commOfflineReason = commOfflineReason }
  override fun toString() = "commOfflineReason=$commOfflineReason"
}

class BatteryStateDelta(val batteryState: BatteryState, evtBuilder: EvtBuilder? = null) : DevAspectStateDelta(evtBuilder) {
  override fun applyTo(dev: Dev) = (dev.batteryState != batteryState).also { dev.batteryState = batteryState }
  override fun toString() = "batteryState=$batteryState"
}

class DoorModeDelta(val doorMode: DoorModeType) : DevAspectStateDelta(null) {
  override fun applyTo(dev: Dev) = (dev.doorMode != doorMode).also { dev.doorMode = doorMode }
  override fun toString() = "doorMode=$doorMode"
}

class ExternalStateDelta(val externalState: String) : DevAspectStateDelta(null) {
  override fun applyTo(dev: Dev) = (dev.externalState != externalState).also { dev.externalState = externalState }
  override fun toString() = "externalState=$externalState"
}
