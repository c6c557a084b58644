/*
 * Starts a local API and MQTT server seeded with one site, two gateways and two locks. It then
 * starts a daemon configured by properties to reach that server, and stops both on close. Tests
 * read the daemon's database through query and its helpers, hand saved objects to the driver
 * through save, send broker messages through publish, and wait for results through await.
 */
package z9.drivers.dormakaba.eplex

import eplex.EPlexServer
import eplex.GatewayState
import eplex.LockState
import eplex.Seed
import eplex.SiteState
import eplex.AuditType
import java.net.ServerSocket
import java.util.Properties
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.Assertions.assertTrue
import z9.daemon.Z9Daemon
import z9.db.DbChange
import z9.om.dev.Dev
import z9.om.evt.Evt

/**
 * The ePlex stand-in on free loopback ports, and the driver started as Z9Daemon starts it: one
 * site with gateway G1 (clock 30 s ahead, locks L1 and L2) and gateway G2 (clock 3 s ahead).
 */
class EPlexTestBed(ownConnection: Boolean = true, shared: Boolean = false, password: String = SECRET, port: Int? = null) : AutoCloseable {
  val lock1 = LockState(number = 101)
  val lock2 = LockState(number = 102)
  val gateway1 = GatewayState(number = 1, clockOffsetSeconds = 30, locks = CopyOnWriteArrayList(listOf(lock1, lock2)))
  val gateway2 = GatewayState(number = 2, clockOffsetSeconds = 3)
  /**
   * The seed also defines one audit type, 25, named Open with PIN only, which audit tests expect
   * to see as the event's external text.
   */
  val server = EPlexServer(Seed(0, freePort(), "z9", SECRET, "9.9", listOf(AuditType(25, "Open with PIN only")),
      CopyOnWriteArrayList(listOf(SiteState(gateways = CopyOnWriteArrayList(listOf(gateway1, gateway2)))))))
  val daemon: Z9Daemon

  init {
    server.start()
    val props = Properties()
    // A random database name keeps each bed's H2 in-memory database separate, and
    // DB_CLOSE_DELAY=-1 keeps it alive between connections.
    props["db.url"] = "jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1"
    props["eplex.mqttClientId"] = "driver"
    props["eplex.mqttBrokerPort"] = server.seed.mqttPort.toString()
    props["eplex.mqttUseSsl"] = "false"
    if (ownConnection) {
      props["controller.address"] = "127.0.0.1"
      // port lets a test point the controller at a port with nothing listening.
      props["controller.port"] = (port ?: server.httpPort).toString()
      props["controller.username"] = "z9"
      props["controller.password"] = password
      // With encryption disabled, the controller is expected to report UNENCRYPTED.
      props["controller.disableEncryption"] = "true"
    }
    if (shared) {
      props["eplex.apiUrl"] = "http://127.0.0.1:" + server.httpPort
      props["eplex.apiClientId"] = "z9"
      props["eplex.apiClientSecret"] = SECRET
    }
    daemon = Z9Daemon(props)
    daemon.start()
  }

  fun devs(): List<Dev> = query("from Dev order by unid", Dev::class.java)

  /**
   * Matches on externalId as text, so either a UUID or a String can be passed.
   */
  fun dev(externalId: Any): Dev = devs().first { it.externalId == externalId.toString() }

  fun controller(): Dev = devs().first { it.unid == daemon.controllerUnid }

  /**
   * Filters in memory, so every call reads every Evt.
   */
  fun evts(devUnid: Int?): List<Evt> = query("from Evt order by unid", Evt::class.java).filter { it.devUnid == devUnid }

  fun <T> query(hql: String, cls: Class<T>): List<T> {
    val s = daemon.dbFacade.openSessionNoCache()
    try {
      return s.createQuery(hql, cls).list()
    } finally {
      daemon.dbFacade.closeSession(s)
    }
  }

  /** Saves obj, then hands the change to the driver as the daemon does. */
  fun save(obj: Any) {
    val s = daemon.dbFacade.openSessionNoCache()
    s.beginTransaction()
    s.saveOrUpdate(obj)
    s.transaction.commit()
    s.close()
    // The driver learns of the change only through this call.
    daemon.driver.onDbChanges(listOf(DbChange(obj)))
  }

  /** Waits for the driver to be connected and to have imported the stand-in's locks. */
  fun awaitImported() = await { devs().any { it.externalId == lock2.id.toString() } }

  fun publish(topic: String, json: String) {
    // Each call uses a fresh client with a random id, so it never clashes with the driver's client
    // id. The message is sent at QoS 1 and not retained, so only subscribers connected at that
    // moment receive it.
    val client = MqttClient("tcp://127.0.0.1:" + server.seed.mqttPort, "test-" + UUID.randomUUID().toString().take(8), MemoryPersistence())
    client.connect(MqttConnectOptions().apply { userName = "z9"; password = SECRET.toCharArray() })
    client.publish(topic, json.toByteArray(), 1, false)
    client.disconnect()
    client.close()
  }

  override fun close() {
    // The daemon is stopped before the server it talks to.
    daemon.stop()
    server.stop()
  }

  companion object {
    const val SECRET = "secret"

    /**
     * The socket is closed before returning, so the port is left with nothing listening; a test
     * uses it as a port that refuses connections.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    fun await(seconds: Long = 15, condition: () -> Boolean) {
      val end = System.currentTimeMillis() + seconds * 1000
      // The condition is checked before the deadline, so a condition that turns true on the last
      // poll still passes. It polls every 100 ms, for 15 s by default.
      while (!condition()) {
        assertTrue(System.currentTimeMillis() < end, "condition not met in $seconds s")
        Thread.sleep(100)
      }
    }
  }
}
