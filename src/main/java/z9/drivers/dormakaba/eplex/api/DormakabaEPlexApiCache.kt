/*
 * Holds the latest site, gateway and lock lists read from one controller's API, each list replaced
 * as a whole.
 */
package z9.drivers.dormakaba.eplex.api

import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.SiteDto

/** The sites, gateways and locks last read from one controller's API. */
class DormakabaEPlexApiCache(private val logPrefix: String) {
  @Volatile private var sites: List<SiteDto> = emptyList()
  @Volatile private var gateways: List<GatewayDto> = emptyList()
  @Volatile private var locks: List<LockDto> = emptyList()

  fun updateSites(sites: List<SiteDto>) {
    this.sites = sites.toList()
  }

  fun updateGateways(gateways: List<GatewayDto>) {
    this.gateways = gateways.toList()
  }

  fun updateLocks(locks: List<LockDto>) {
    this.locks = locks.toList()
  }

  fun getAllSites() = sites

  fun getAllGateways() = gateways

  fun getAllLocks() = locks
}
