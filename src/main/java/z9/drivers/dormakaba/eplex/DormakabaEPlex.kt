/*
 * Decides whether a failure counts as a network outage, and holds the per-controller state that
 * the rest of the driver shares: one logger, audit type names and gateway clock-check times.
 * Failures thrown by API calls go through toCommOfflineReason. That choice decides whether a
 * failed controller is reported with a NETWORK reason or with no reason.
 */
package z9.drivers.dormakaba.eplex

import io.ktor.client.plugins.HttpRequestTimeoutException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.nio.channels.UnresolvedAddressException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import z9.om.dev.state.CommOfflineReason

/** The driver's one logger; every class of the driver logs through it, with its logPrefix. */
val logger: Logger = LoggerFactory.getLogger(DormakabaEPlexDriver::class.java)

/** NETWORK when the cause, or one of its causes, is a refused, unreachable or timed-out connection; else null. */
fun toCommOfflineReason(cause: Throwable?): CommOfflineReason? {
  // Walks the whole cause chain. An API exception that wraps a ConnectException therefore still
  // yields NETWORK, and a read timeout counts through InterruptedIOException. An HTTP error status
  // thrown by DormakabaEPlexApi.send has no cause, so it yields null.
  var t = cause
  while (t != null) {
    if (t is ConnectException || t is UnknownHostException || t is NoRouteToHostException || t is UnresolvedAddressException ||
        t is InterruptedIOException || t is HttpRequestTimeoutException) {
      return CommOfflineReason.NETWORK
    }
    t = t.cause
  }
  return null
}

/** Per-controller state of the driver. */
class DormakabaEPlexControllerExt {
  /** Audit type value -> name, from the API's audit types. */
  val auditTypeByValue = ConcurrentHashMap<Int, String>()
  /** Gateway id -> when its clock was last checked. */
  val lastGatewayTimeSyncAt = ConcurrentHashMap<UUID, Instant>()
}

/** Maps domain objects to API objects for one controller; the driver builds its API objects itself. */
class Domain2DormakabaEplex(val logPrefix: String)
