/*
 * Wraps a Paho MqttClient for one broker connection. connect signs in with the API's client id and
 * secret, and subscribe records each topic filter. Messages arriving on Paho's callback thread go
 * through onMessage, which parses the topic and the JSON payload and calls the callback method for
 * that kind. connect, subscribe and disconnect are synchronized. A lost connection is only logged;
 * it is restored when connect is called again, which also subscribes to every recorded filter.
 */
package z9.drivers.dormakaba.eplex.mqtt

import java.util.concurrent.CopyOnWriteArraySet
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.logger

/**
 * Subscriber to the ePlex MQTT broker, signed in with the API's client credentials. Each message
 * is parsed by topic and payload and handed to the callback by kind.
 */
class DormakabaEPlexMqttClient(
    private val api: DormakabaEPlexApi,
    brokerHost: String,
    brokerPort: Int,
    clientId: String,
    private val callback: DormakabaEPlexMqttClientCallback,
    useTls: Boolean) {

  private val logPrefix = "[mqtt $clientId] "
  /**
   * Memory persistence keeps no in-flight state on disk, and the URI scheme picks TLS or plain
   * TCP.
   */
  private val client = MqttClient((if (useTls) "ssl://" else "tcp://") + brokerHost + ":" + brokerPort, clientId, MemoryPersistence())
  /** Subscribed again on every reconnect. */
  private val filters = CopyOnWriteArraySet<String>()

  init {
    client.setCallback(object : MqttCallback {
      override fun connectionLost(cause: Throwable?) {
        logger.warn(logPrefix + "connectionLost: " + cause)
      }

      override fun messageArrived(topic: String, message: MqttMessage) = onMessage(topic, message.payload)

      override fun deliveryComplete(token: IMqttDeliveryToken?) {}
    })
  }

  /** Connects and subscribes again to what was subscribed; nothing while connected. */
  @Synchronized
  fun connect() {
    if (client.isConnected) return
    val options = MqttConnectOptions().apply {
      userName = api.clientId
      password = api.clientSecret.toCharArray()
      // With a clean session the broker forgets subscriptions on disconnect, which is why every
      // filter is subscribed again after connecting.
      isCleanSession = true
    }
    client.connect(options)
    for (filter in filters) client.subscribe(filter)
    logger.info(logPrefix + "connect: connected to " + client.serverURI)
  }

  @Synchronized
  fun subscribe(filter: String) {
    // Recorded before subscribing, so the filter is kept for the next connect even if this
    // subscribe call throws.
    filters.add(filter)
    client.subscribe(filter)
  }

  @Synchronized
  fun disconnect() {
    try {
      // Exceptions from disconnect or close are logged rather than thrown to the caller.
      if (client.isConnected) client.disconnect()
      client.close()
    } catch (e: Exception) {
      logger.warn(logPrefix + "disconnect: " + e)
    }
  }

  private fun onMessage(topic: String, payload: ByteArray) {
    val parsed = DormakabaEPlexParsedTopic.parse(topic)
    if (parsed == null) {
      logger.info(logPrefix + "onMessage: unknown topic " + topic)
      return
    }
    // Every failure, whether a bad payload or an exception from the callback, is caught and
    // logged, so nothing escapes messageArrived.
    try {
      when (parsed.messageType) {
        "Audit" -> callback.onAudit(parsed, read(payload))
        "TransferStatus" -> callback.onTransferStatus(parsed, read(payload))
        // A Status is of the deepest device the topic names.
        "Status" -> when {
          // For Gateway/g/Router/r/Lock/l/Status the lock wins; with neither a lock nor a router,
          // the status belongs to the gateway.
          parsed.lockId != null -> callback.onLockStatus(parsed, read(payload))
          parsed.routerId != null -> callback.onRouterStatus(parsed, read(payload))
          else -> callback.onGatewayStatus(parsed, read(payload))
        }
        else -> logger.info(logPrefix + "onMessage: unknown message type " + topic)
      }
    } catch (e: Exception) {
      logger.warn(logPrefix + "onMessage: dropped " + topic + ": " + e)
    }
  }

  /**
   * Reads by class, so it only suits non-generic payload types like the DTOs used here.
   */
  private inline fun <reified T> read(payload: ByteArray): T = DormakabaEPlexApi.mapper.readValue(payload, T::class.java)
}
