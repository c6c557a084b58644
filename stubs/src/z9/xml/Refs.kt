// Stand-in for the daemon that loads the driver: short references to rows, for logs.
package z9.xml

import z9.om.Site
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

data class AccountRef(val unid: Int)

class SiteRef(private val site: Site) {
  override fun toString() = "Site[" + site.unid + " " + site.name + "]"
}

class ControllerRef(private val controller: Controller) {
  override fun toString() = "Controller[" + controller.unid + " " + controller.name + "]"
}

class DoorRef(private val door: Door) {
  override fun toString() = "Door[" + door.unid + " " + door.name + "]"
}
