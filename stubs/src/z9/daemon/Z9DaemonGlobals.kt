// Stand-in for the daemon that loads the driver: what it hands its drivers.
package z9.daemon

import z9.db.DbFacade

/** The global ePlex settings; each is optional. */
class DormakabaEPlexDriverConfig(
    var apiUrl: String? = null,
    var apiClientId: String? = null,
    var apiClientSecret: String? = null,
    var mqttClientId: String? = null,
    var mqttBrokerPort: Int? = null,
    var mqttUseSsl: Boolean? = null,
    var numExecutorThreads: Int? = null)

class DaemonConfig(val dormakabaEPlexDriverConfig: DormakabaEPlexDriverConfig)

class Z9DaemonGlobals(val daemonConfig: DaemonConfig, val dbFacade: DbFacade)
