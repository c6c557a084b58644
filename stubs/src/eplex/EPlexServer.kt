// Stand-in for the ePlex cloud: a small working replacement serving the REST calls of the
// driver's API client from in-memory sites, gateways and locks, with an embedded MQTT broker
// (Moquette, without TLS) on the same host. It is seeded from a JSON file (stubs/eplex.json).
package eplex

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.moquette.broker.Server
import io.moquette.broker.config.IConfig
import io.moquette.broker.config.MemoryConfig
import io.moquette.broker.security.IAuthenticator
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.Date
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.slf4j.LoggerFactory

class LockState(val id: UUID = UUID.randomUUID(), val number: Int = 0, @Volatile var mode: String = "Normal")

class GatewayState(
    val id: UUID = UUID.randomUUID(),
    val number: Int = 0,
    val online: Boolean = true,
    /** How far the gateway's clock is ahead of this host's. */
    @Volatile var clockOffsetSeconds: Long = 0,
    val locks: MutableList<LockState> = CopyOnWriteArrayList())

class SiteState(val id: UUID = UUID.randomUUID(), val gateways: MutableList<GatewayState> = CopyOnWriteArrayList())

class AuditType(val value: Int, val name: String?)

class Seed(
    val httpPort: Int = 0,
    val mqttPort: Int = 0,
    val clientId: String,
    val clientSecret: String,
    val version: String = "stand-in",
    val auditTypes: List<AuditType> = emptyList(),
    val sites: MutableList<SiteState> = CopyOnWriteArrayList())

class EPlexServer(val seed: Seed) {
  private val log = LoggerFactory.getLogger(EPlexServer::class.java)
  private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), seed.httpPort), 0)
  val broker = Server()
  val httpPort get() = http.address.port

  /** Thrown by a handler to answer with status. */
  private class HttpError(val status: Int, message: String) : Exception(message)

  fun start() {
    http.createContext("/api/") { exchange -> handle(exchange) }
    http.start()
    val config = Properties().apply {
      setProperty(IConfig.HOST_PROPERTY_NAME, InetAddress.getLoopbackAddress().hostAddress)
      setProperty(IConfig.PORT_PROPERTY_NAME, seed.mqttPort.toString())
      setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "false")
      setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false")
      // No network but loopback here: the broker must not report home.
      setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false")
    }
    // MQTT clients sign in with the API's client id and secret.
    val authenticator = IAuthenticator { _, username, password -> username == seed.clientId && password != null && String(password) == seed.clientSecret }
    broker.startServer(MemoryConfig(config), emptyList(), null, authenticator, null)
    log.info("start: ePlex stand-in API on port " + httpPort + ", MQTT on port " + seed.mqttPort)
  }

  fun stop() {
    http.stop(0)
    broker.stopServer()
  }

  companion object {
    /** Reads the seed and writes the answers. */
    val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }

  fun gateway(id: UUID) = seed.sites.flatMap { it.gateways }.find { it.id == id } ?: throw HttpError(404, "no gateway $id")

  fun lock(id: UUID) = seed.sites.flatMap { it.gateways }.flatMap { it.locks }.find { it.id == id } ?: throw HttpError(404, "no lock $id")

  private fun handle(exchange: HttpExchange) {
    var status = 200
    var answer: Any? = null
    try {
      val expected = "Basic " + Base64.getEncoder().encodeToString((seed.clientId + ":" + seed.clientSecret).toByteArray())
      if (exchange.requestHeaders.getFirst("Authorization") != expected) throw HttpError(401, "wrong client credentials")
      synchronized(this) { answer = route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/api/").split('/')) }
    } catch (e: HttpError) {
      status = e.status
      answer = mapOf("error" to e.message)
    } catch (e: IllegalArgumentException) {
      status = 400
      answer = mapOf("error" to e.toString())
    }
    log.info("handle: " + exchange.requestMethod + " " + exchange.requestURI + " -> " + status)
    val body = mapper.writeValueAsBytes(answer)
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
  }

  private fun route(method: String, p: List<String>): Any? = when {
    method == "GET" && p == listOf("version") -> mapOf("version" to seed.version)
    method == "GET" && p == listOf("auditTypes") -> seed.auditTypes
    method == "GET" && p == listOf("sites") -> seed.sites.map { mapOf("id" to it.id) }
    method == "POST" && p == listOf("sites") -> SiteState().also { seed.sites.add(it) }.let { mapOf("id" to it.id) }
    method == "DELETE" && p.size == 2 && p[0] == "sites" -> {
      if (!seed.sites.removeIf { it.id == UUID.fromString(p[1]) }) throw HttpError(404, "no site " + p[1])
      null
    }
    method == "GET" && p.size == 3 && p[0] == "sites" && p[2] == "gateways" -> {
      val site = seed.sites.find { it.id == UUID.fromString(p[1]) } ?: throw HttpError(404, "no site " + p[1])
      site.gateways.map { mapOf("id" to it.id, "siteId" to site.id, "number" to it.number, "online" to it.online) }
    }
    method == "GET" && p.size == 3 && p[0] == "gateways" && p[2] == "locks" -> {
      val gateway = gateway(UUID.fromString(p[1]))
      gateway.locks.map { mapOf("id" to it.id, "gatewayId" to gateway.id, "number" to it.number, "mode" to it.mode) }
    }
    method == "POST" && p.size == 3 && p[0] == "gateways" && p[2] == "status" ->
      mapOf("timeStamp" to Date(System.currentTimeMillis() + gateway(UUID.fromString(p[1])).clockOffsetSeconds * 1000))
    method == "POST" && p.size == 3 && p[0] == "gateways" && p[2] == "setDateTime" -> {
      gateway(UUID.fromString(p[1])).clockOffsetSeconds = 0
      mapOf("status" to "OK")
    }
    method == "POST" && p.size == 3 && p[0] == "locks" -> lockCommand(lock(UUID.fromString(p[1])), p[2])
    else -> throw HttpError(404, "no such call: $method $p")
  }

  /** Changes the lock's mode; a lock in lockdown or emergency passage refuses lock and unlock. */
  private fun lockCommand(lock: LockState, command: String): Map<String, Any?> {
    val emergency = lock.mode == "Lockdown" || lock.mode == "EmergencyPassage"
    var errorCode: Int? = null
    when (command) {
      "lock", "unlock" -> if (emergency) errorCode = 1 else lock.mode = if (command == "lock") "Locked" else "Unlocked"
      "lockdown" -> lock.mode = "Lockdown"
      "emergencyPassage" -> lock.mode = "EmergencyPassage"
      "cancelLockdown" -> if (emergency) lock.mode = "Normal"
      else -> throw HttpError(404, "no lock command $command")
    }
    return mapOf("status" to lock.mode, "errorCode" to errorCode)
  }
}

fun main(args: Array<String>) {
  val server = EPlexServer(EPlexServer.mapper.readValue<Seed>(File(args.getOrElse(0) { "stubs/eplex.json" })))
  server.start()
  for (site in server.seed.sites) for (gateway in site.gateways) {
    println("gateway " + gateway.id + " (site " + site.id + ") locks " + gateway.locks.map { it.id })
  }
  Thread.currentThread().join()
}
