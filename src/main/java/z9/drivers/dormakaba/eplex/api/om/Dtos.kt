/*
 * Jackson shapes for the API's JSON. Because the shared mapper ignores unknown properties, only
 * these fields are read, and fields with defaults may be absent.
 */
package z9.drivers.dormakaba.eplex.api.om

import com.fasterxml.jackson.annotation.JsonValue
import java.util.Date
import java.util.UUID

/**
 * The UUID id has no default, so an answer without one cannot be read.
 */
data class SiteDto(val id: UUID)

data class GatewayDto(val id: UUID, val siteId: UUID, val number: Int, val online: Boolean)

data class LockDto(val id: UUID, val gatewayId: UUID, val number: Int)

/** The body of every gateway and lock command; sequence orders the commands of one request. */
data class CommandBaseDto(val sequence: Int)

/** A gateway's status; timeStamp is its clock. */
data class GatewayStatusDto(val timeStamp: Date? = null)

/** The answer to a command: status is the device's state after it, errorCode set on failure. */
data class CommandResultDto(val status: String? = null, val errorCode: Int? = null)

data class AuditTypeDto(val value: Int, val name: String? = null)

data class VersionDto(val version: String)

// Carried as numbers in JSON.
enum class BatteryStatus(@JsonValue val value: Int) { V0(0), V1(1), V2(2), V3(3) }

enum class LockFunction(@JsonValue val value: Int) { V0(0), V1(1), V2(2) }
