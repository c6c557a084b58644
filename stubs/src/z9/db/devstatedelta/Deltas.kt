// Stand-in for the daemon that loads the driver: changes to one aspect of a device's state.
package z9.db.devstatedelta

import kotlin.reflect.KMutableProperty1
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

/** Sets one property of the device to value. */
open class DevPropertyDelta<T>(private val property: KMutableProperty1<Dev, T?>, val value: T?, evtBuilder: EvtBuilder?) : DevAspectStateDelta(evtBuilder) {
  override fun applyTo(dev: Dev) = (property.get(dev) != value).also { property.set(dev, value) }
  override fun toString() = property.name + "=" + value
}

class CommStateDelta(commState: CommState, evtBuilder: EvtBuilder? = null) : DevPropertyDelta<CommState>(Dev::commState, commState, evtBuilder) {
  override fun applyTo(dev: Dev): Boolean {
    // An offline reason only means something while offline.
    if (value == CommState.ONLINE) dev.commOfflineReason = null
    return super.applyTo(dev)
  }
}

class CommActivityStateDelta(state: CommActivityState) : DevPropertyDelta<CommActivityState>(Dev::commActivityState, state, null)

class CommEncryptionStateDelta(state: CommEncryptionState) : DevPropertyDelta<CommEncryptionState>(Dev::commEncryptionState, state, null)

class CommOfflineReasonDelta(reason: CommOfflineReason?) : DevPropertyDelta<CommOfflineReason>(Dev::commOfflineReason, reason, null)

class BatteryStateDelta(state: BatteryState, evtBuilder: EvtBuilder? = null) : DevPropertyDelta<BatteryState>(Dev::batteryState, state, evtBuilder)

class DoorModeDelta(doorMode: DoorModeType) : DevPropertyDelta<DoorModeType>(Dev::doorMode, doorMode, null)

class ExternalStateDelta(externalState: String) : DevPropertyDelta<String>(Dev::externalState, externalState, null)
