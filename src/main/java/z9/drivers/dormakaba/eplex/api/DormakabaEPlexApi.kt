/*
 * Wraps each REST operation of the lock system as a blocking method that sends one HTTP request
 * with basic auth and parses the JSON answer. Every public member goes through call, which uses
 * send for the transport and the shared Jackson mapper for the answer. A transport, HTTP status or
 * parsing failure always reaches the caller as DormakabaEPlexApiInvocationException, carrying the
 * underlying failure as cause when there is one.
 */
package z9.drivers.dormakaba.eplex.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import io.ktor.client.HttpClient
import io.ktor.client.request.basicAuth
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.UUID
import kotlinx.coroutines.runBlocking
import z9.drivers.dormakaba.eplex.api.om.AuditTypeDto
import z9.drivers.dormakaba.eplex.api.om.CommandBaseDto
import z9.drivers.dormakaba.eplex.api.om.CommandResultDto
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.GatewayStatusDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.SiteDto
import z9.drivers.dormakaba.eplex.api.om.VersionDto
import z9.drivers.dormakaba.eplex.logger

/** Failure of an ePlex API call; cause is the underlying failure. */
class DormakabaEPlexApiInvocationException(message: String, cause: Throwable? = null) : Exception(message, cause)

/**
 * Blocking client of the ePlex REST API, signed in with clientId/clientSecret (basic auth).
 * The HttpClient is shared between instances and not closed here.
 */
class DormakabaEPlexApi(
    private val client: HttpClient,
    val baseUrl: String,
    val clientId: String,
    val clientSecret: String,
    private val logPrefix: String) {

  /**
   * version and auditTypes look like properties but send a request on every read.
   */
  val version: String get() = call<VersionDto>(HttpMethod.Get, "/api/version").version

  val auditTypes: List<AuditTypeDto> get() = call(HttpMethod.Get, "/api/auditTypes")

  fun listSites(): List<SiteDto> = call(HttpMethod.Get, "/api/sites")

  /**
   * Posts without a body, so no content type is set.
   */
  fun createSite(): SiteDto = call(HttpMethod.Post, "/api/sites")

  fun deleteSite(siteId: UUID) = call<Unit>(HttpMethod.Delete, "/api/sites/$siteId")

  fun getSiteGateways(siteId: UUID): List<GatewayDto> = call(HttpMethod.Get, "/api/sites/$siteId/gateways")

  fun getGatewayLocks(gatewayId: UUID): List<LockDto> = call(HttpMethod.Get, "/api/gateways/$gatewayId/locks")

  fun gatewayStatus(gatewayId: UUID, command: CommandBaseDto): GatewayStatusDto = call(HttpMethod.Post, "/api/gateways/$gatewayId/status", command)

  fun gatewaySetDateTime(gatewayId: UUID, command: CommandBaseDto): CommandResultDto = call(HttpMethod.Post, "/api/gateways/$gatewayId/setDateTime", command)

  fun lockLock(lockId: UUID, command: CommandBaseDto) = lockCommand(lockId, "lock", command)

  fun lockUnlock(lockId: UUID, command: CommandBaseDto) = lockCommand(lockId, "unlock", command)

  fun lockLockdown(lockId: UUID, command: CommandBaseDto) = lockCommand(lockId, "lockdown", command)

  fun lockCancelLockdown(lockId: UUID, command: CommandBaseDto) = lockCommand(lockId, "cancelLockdown", command)

  fun lockEmergencyPassage(lockId: UUID, command: CommandBaseDto) = lockCommand(lockId, "emergencyPassage", command)

  /**
   * For example, lockLockdown(id) posts the command as JSON to /api/locks/{id}/lockdown.
   */
  private fun lockCommand(lockId: UUID, command: String, body: CommandBaseDto): CommandResultDto = call(HttpMethod.Post, "/api/locks/$lockId/$command", body)

  /**
   * Inline and reified so the full target type, such as List<SiteDto>, reaches Jackson's Kotlin
   * readValue. A Unit target skips parsing, so any answer body is accepted, even an empty one.
   */
  private inline fun <reified T> call(method: HttpMethod, path: String, body: Any? = null): T {
    val text = send(method, path, body)
    try {
      return if (T::class == Unit::class) Unit as T else mapper.readValue(text)
    } catch (e: Exception) {
      throw DormakabaEPlexApiInvocationException("$method $path: unreadable answer", e)
    }
  }

  private fun send(method: HttpMethod, path: String, body: Any?): String {
    if (logger.isDebugEnabled) logger.debug(logPrefix + "send: " + method.value + " " + path)
    try {
      return runBlocking {
        // trimEnd drops trailing slashes, so a baseUrl that ends in / does not double the slash
        // before the path.
        val response = client.request(baseUrl.trimEnd('/') + path) {
          this.method = method
          basicAuth(clientId, clientSecret)
          if (body != null) {
            contentType(ContentType.Application.Json)
            setBody(mapper.writeValueAsString(body))
          }
        }
        // The body is read before the status check so that an error message carries the server's
        // answer text.
        val text = response.bodyAsText()
        if (!response.status.isSuccess()) throw DormakabaEPlexApiInvocationException("${method.value} $path: HTTP ${response.status.value} $text")
        text
      }
    } catch (e: DormakabaEPlexApiInvocationException) {
      throw e
    } catch (e: Exception) {
      // Transport failures, such as a refused connection or a timeout, are wrapped with the
      // original as cause; toCommOfflineReason looks for that cause.
      throw DormakabaEPlexApiInvocationException("${method.value} $path: $e", e)
    }
  }

  companion object {
    /**
     * Shared by every instance and by the MQTT client. Unknown JSON properties are ignored, so
     * extra fields in an answer do not make parsing fail.
     */
    internal val mapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
  }
}
