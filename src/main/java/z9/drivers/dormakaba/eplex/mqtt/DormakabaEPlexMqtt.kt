/*
 * Parses the MQTT topic names the broker uses, and defines the payloads and the callback through
 * which DormakabaEPlexMqttClient hands parsed messages on. A topic is a chain of name/id pairs
 * starting with Gateway, followed by the message type. Every payload field is nullable with a
 * default, so {} or a payload with missing fields still parses.
 */
package z9.drivers.dormakaba.eplex.mqtt

import z9.drivers.dormakaba.eplex.api.om.BatteryStatus
import z9.drivers.dormakaba.eplex.api.om.LockFunction

/**
 * A topic `Gateway/{gatewayId}[/Router/{routerId}][/Lock/{lockId}]/{Status|Audit|TransferStatus}`;
 * messageType is its last level.
 */
data class DormakabaEPlexParsedTopic(val gatewayId: String?, val routerId: String?, val lockId: String?, val messageType: String) {
  companion object {
    /** Null when the topic is not of that form. */
    fun parse(topic: String): DormakabaEPlexParsedTopic? {
      val levels = topic.split('/')
      // Pairs plus a final type give an odd level count of at least three. Gateway/g/Lock/Status
      // has four levels and is refused; Site/s/Status is refused for its first level.
      if (levels.size < 3 || levels.size % 2 == 0 || levels[0] != "Gateway") return null
      val ids = HashMap<String, String>()
      // Takes levels 0, 2, 4 and so on as names and the next level as the id. For
      // Gateway/g/Router/r/Lock/l/Status that gives Gateway=g, Router=r and Lock=l. A repeated
      // name keeps its last id, and Router and Lock may come in either order.
      for (i in 0 until levels.size - 1 step 2) ids[levels[i]] = levels[i + 1]
      if (ids.keys.any { it !in setOf("Gateway", "Router", "Lock") }) return null
      // The message type is not checked here; DormakabaEPlexMqttClient decides what to do with it.
      return DormakabaEPlexParsedTopic(ids["Gateway"], ids["Router"], ids["Lock"], levels.last())
    }
  }
}

interface DormakabaEPlexMqttClientCallback {
  fun onAudit(topic: DormakabaEPlexParsedTopic, payload: MqttAuditDto)
  fun onGatewayStatus(topic: DormakabaEPlexParsedTopic, payload: MqttGatewayStatusDto)
  fun onRouterStatus(topic: DormakabaEPlexParsedTopic, payload: MqttRouterStatusDto)
  fun onLockStatus(topic: DormakabaEPlexParsedTopic, payload: MqttLockStatusDto)
  fun onTransferStatus(topic: DormakabaEPlexParsedTopic, payload: MqttTransferStatusDto)
}

/** timeStamp is ISO-8601 text. */
data class MqttAuditDto(
    val lockId: String? = null,
    val event: Int? = null,
    val credentialId: String? = null,
    val invalidCredential: Boolean? = null,
    val timeStamp: String? = null)

data class MqttGatewayStatusDto(val id: String? = null)

data class MqttRouterStatusDto(val id: String? = null)

data class MqttLockStatusDto(
    val id: String? = null,
    val batteryStatus: BatteryStatus? = null,
    val voltage: String? = null,
    val lockFunction: LockFunction? = null,
    val emergencyLockdown: Boolean? = null,
    val emergencyPassage: Boolean? = null,
    val individualLockdown: Boolean? = null,
    val lockoutState: Boolean? = null,
    val individualPassage: Boolean? = null,
    val unlockedPassageModeDeadboltUnlock: Boolean? = null,
    val unlockedPassageModeLockOpen: Boolean? = null,
    val unlockedPassageModeAccessSchedule: Boolean? = null,
    val unlockedManualPassageMode: Boolean? = null,
    val unlockedRemotePassageMode: Boolean? = null,
    val unlockedPassageModeAccessFManager: Boolean? = null)

data class MqttTransferStatusDto(val percentDone: Int? = null)
