/*
 * Tests the MQTT side of the driver. It covers topic parsing, and how published gateway, lock,
 * transfer and audit messages become device state and events in the database, including for a
 * gateway known only from the database.
 */
package z9.drivers.dormakaba.eplex

import java.util.Date
import java.time.Instant
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.EPlexTestBed.Companion.await
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexParsedTopic
import z9.om.dev.DevMod
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode

/** Jobs 6-10: MQTT state, transfers, audits and routing. */
class MqttTest {
  @Test
  fun `topics name the gateway, router and lock, and other topics are refused`() {
    // Seven levels give all three ids, and three levels give the gateway only. Four levels, an
    // even count, are refused, as is a topic that does not start with Gateway.
    assertEquals(DormakabaEPlexParsedTopic("g", "r", "l", "Status"), DormakabaEPlexParsedTopic.parse("Gateway/g/Router/r/Lock/l/Status"))
    assertEquals(DormakabaEPlexParsedTopic("g", null, null, "Audit"), DormakabaEPlexParsedTopic.parse("Gateway/g/Audit"))
    assertNull(DormakabaEPlexParsedTopic.parse("Gateway/g/Lock/Status"))
    assertNull(DormakabaEPlexParsedTopic.parse("Site/s/Status"))
  }

  @Test
  fun `a gateway status makes its Controller ONLINE and IDLE`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      bed.publish("Gateway/" + bed.gateway1.id + "/Status", "{}")
      // An empty payload is enough; the status message itself brings the gateway's Controller
      // ONLINE.
      await { bed.dev(bed.gateway1.id).commState == CommState.ONLINE }
      assertEquals(CommActivityState.IDLE, bed.dev(bed.gateway1.id).commActivityState)
    }
  }

  @Test
  fun `a lock status sets the Door's state, battery, door mode and external state`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      // Emergency passage takes precedence over lockout.
      bed.publish("Gateway/" + bed.gateway1.id + "/Lock/" + bed.lock1.id + "/Status",
          """{"batteryStatus":2,"voltage":"6.1","lockFunction":0,"lockoutState":true,"emergencyPassage":true}""")
      // batteryStatus 2 is expected to show as BATTERY_LOW and lockFunction 0 as EntryLock in
      // externalState. The voltage is carried as its text.
      await { bed.dev(bed.lock1.id).commState == CommState.ONLINE }
      val door = bed.dev(bed.lock1.id)
      assertEquals(CommActivityState.IDLE, door.commActivityState)
      assertEquals(BatteryState.BATTERY_LOW, door.batteryState)
      assertEquals(DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED, door.doorMode)
      assertEquals("voltage=6.1;lockFunction=EntryLock", door.externalState)
      // Two events are expected, in this order: coming online, then the low battery.
      assertEquals(listOf(EvtCode.DOOR_ONLINE, EvtCode.BATTERY_LOW), bed.evts(door.unid).map { it.evtCode })
    }
  }

  @Test
  fun `a transfer status sets SYNC below 100 and IDLE at 100, on the lock or else the gateway`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      val gatewayTopic = "Gateway/" + bed.gateway1.id
      bed.publish("$gatewayTopic/Lock/" + bed.lock1.id + "/TransferStatus", """{"percentDone":40}""")
      // 40 percent gives SYNC and 100 gives IDLE on the lock's Door. A message without a lock id
      // goes to the gateway.
      await { bed.dev(bed.lock1.id).commActivityState == CommActivityState.SYNC }
      bed.publish("$gatewayTopic/Lock/" + bed.lock1.id + "/TransferStatus", """{"percentDone":100}""")
      await { bed.dev(bed.lock1.id).commActivityState == CommActivityState.IDLE }
      bed.publish("$gatewayTopic/TransferStatus", """{"percentDone":10}""")
      await { bed.dev(bed.gateway1.id).commActivityState == CommActivityState.SYNC }
      // A router's transfer is only logged, never put on its gateway.
      bed.publish("$gatewayTopic/Router/r1/TransferStatus", """{"percentDone":100}""")
      bed.publish("$gatewayTopic/Lock/" + bed.lock2.id + "/TransferStatus", """{"percentDone":5}""")
      // The wait on lock2's message, which is published after the router's, comes before the check
      // that the gateway is still SYNC.
      await { bed.dev(bed.lock2.id).commActivityState == CommActivityState.SYNC }
      assertEquals(CommActivityState.SYNC, bed.dev(bed.gateway1.id).commActivityState)
    }
  }

  @Test
  fun `an audit becomes one event on the Door with its code, modifiers, type and time`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      val topic = "Gateway/" + bed.gateway1.id + "/Lock/" + bed.lock1.id + "/Audit"
      bed.publish(topic, """{"event":25,"timeStamp":"2026-12-15T10:00:00Z"}""")
      // The same audit twice, with the same event and time, must yield one event, so four messages
      // give three events.
      bed.publish(topic, """{"event":25,"timeStamp":"2026-12-15T10:00:00Z"}""")
      // Unmapped types are refined by their credential fields.
      bed.publish(topic, """{"event":200,"invalidCredential":true,"timeStamp":"2026-12-15T10:00:01Z"}""")
      bed.publish(topic, """{"event":19,"timeStamp":"2026-12-15T10:00:02Z"}""")
      val doorUnid = bed.dev(bed.lock1.id).unid
      await { bed.evts(doorUnid).size == 3 }
      val (granted, denied, invalid) = bed.evts(doorUnid)
      assertEquals(EvtCode.DOOR_ACCESS_GRANTED, granted.evtCode)
      // The first event must carry the audit type's number, its name from the seeded audit types,
      // and the audit's time as hwDateTime.
      assertEquals(EvtModifier.USED_PIN.name, granted.evtModifiers)
      assertEquals("25", granted.externalEvtCodeId)
      assertEquals("Open with PIN only", granted.externalEvtCodeText)
      assertEquals(Date.from(Instant.parse("2026-12-15T10:00:00Z")), granted.hwDateTime)
      // The second event must be a denial without a sub-code, and the third must carry the
      // unknown-credential sub-code.
      assertEquals(EvtCode.DOOR_ACCESS_DENIED, denied.evtCode)
      assertNull(denied.evtSubCode)
      assertEquals(EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM, invalid.evtSubCode)
    }
  }

  @Test
  fun `a message for a gateway not yet mapped is routed through the database`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      // The Controller is saved directly, so the driver has no mapping for its externalId and must
      // find it in the database when the message arrives.
      bed.save(Controller().apply {
        enabled = true
        devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY
        externalId = "unmapped-gateway"
        physicalParent = bed.controller()
      })
      bed.publish("Gateway/unmapped-gateway/Status", "{}")
      await { bed.dev("unmapped-gateway").commState == CommState.ONLINE }
    }
  }
}
