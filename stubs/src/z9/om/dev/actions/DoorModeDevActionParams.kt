// Stand-in for the daemon that loads the driver: the parameters of a door-mode change.
package z9.om.dev.actions

import z9.om.dev.types.DoorMode

class DoorModeDevActionParams(val doorMode: DoorMode?, private val resetToDefault: Boolean = false) {
  fun isResetToDefault() = resetToDefault
}
