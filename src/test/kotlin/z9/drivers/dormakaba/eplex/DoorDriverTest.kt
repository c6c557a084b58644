/*
 * Tests door handling through the daemon's commands and through MQTT. They cover each door mode's
 * lock command, commands for a door without a valid lock id, the credential map rebuilt on Cred
 * changes, MQTT reconnection, removing a controller and stopping the driver's threads.
 */
package z9.drivers.dormakaba.eplex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.EPlexTestBed.Companion.await
import z9.om.Account
import z9.om.cred.Cred
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

/** Jobs 11-13, and the credential of job 9: door modes, door states and the lifecycle. */
class DoorDriverTest {
  @Test
  fun `each door mode sends its lock commands, and a door without a lock id goes to the base handling`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      val doorUnid = bed.dev(bed.lock1.id).unid
      // The stand-in lock refuses lock and unlock during a lockdown, so these pass only after a cancel.
      for ((mode, lockMode) in listOf("emergency-locked" to "Lockdown", "locked" to "Locked", "emergency-unlocked" to "EmergencyPassage",
          "unlocked" to "Unlocked", "emergency-locked" to "Lockdown", "reset" to "Normal")) {
        // Each pair is a mode command and the mode the server's lock must report afterwards; for
        // example, emergency-unlocked gives EmergencyPassage and reset gives Normal.
        assertEquals("mode $mode sent to door $doorUnid", bed.daemon.command("mode $doorUnid $mode"))
        assertEquals(lockMode, bed.lock1.mode, mode)
      }
      val door = bed.dev(bed.lock1.id) as Door
      // A non-UUID externalId makes the door state's lockId null, so the locked command never
      // reaches the lock, which stays Normal from the last reset.
      door.externalId = "not-a-lock-id"
      bed.save(door)
      bed.daemon.command("mode $doorUnid locked")
      assertEquals("Normal", bed.lock1.mode)
    }
  }

  @Test
  fun `an audit carries the Cred of the door's account added after the door state was built`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      val doorUnid = bed.dev(bed.lock1.id).unid!!
      // The state built at import has no credentials, so C7 can only be found through the rebuild
      // that the Cred change triggers.
      assertTrue(bed.daemon.driver.doorDriver.findDoorStateByUnid(doorUnid)!!.ext.credIdToCredUnid.isEmpty())
      assertEquals("saved Cred", bed.daemon.command("cred add C7"))
      val other = Account().apply { name = "Other" }
      bed.save(other)
      // C8 belongs to another account, so its audit is expected to carry no Cred.
      bed.save(Cred().apply { externalId = "C8"; account = other })
      val topic = "Gateway/" + bed.gateway1.id + "/Lock/" + bed.lock1.id + "/Audit"
      bed.publish(topic, """{"event":26,"credentialId":"C7","timeStamp":"2026-12-15T10:00:00Z"}""")
      bed.publish(topic, """{"event":26,"credentialId":"C8","timeStamp":"2026-12-15T10:00:01Z"}""")
      await { bed.evts(doorUnid).size == 2 }
      val c7 = bed.query("from Cred where externalId = 'C7'", Cred::class.java).single()
      assertEquals(listOf(c7.unid, null), bed.evts(doorUnid).map { it.credUnid })
    }
  }

  @Test
  fun `MQTT reconnects on maintain, a removed controller loses its routes and client, and stop ends the threads`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      val clientId = "driver-" + bed.daemon.controllerUnid
      val connected = { bed.server.broker.listConnectedClients().any { it.clientID == clientId } }
      // After the broker drops the driver's client, the driver must connect again and resubscribe;
      // the gateway status reaching the database shows that it did.
      bed.server.broker.disconnectClient(clientId)
      await { connected() }
      bed.publish("Gateway/" + bed.gateway1.id + "/Status", "{}")
      await { bed.dev(bed.gateway1.id).commState == CommState.ONLINE }

      val controller = bed.controller() as Controller
      // Disabling the controller is expected to remove its MQTT client and routes. G2's status
      // must then change nothing, which is checked after a fixed wait.
      controller.enabled = false
      bed.save(controller)
      await { !connected() }
      bed.publish("Gateway/" + bed.gateway2.id + "/Status", "{}")
      Thread.sleep(1000)
      assertNull(bed.dev(bed.gateway2.id).commState)

      bed.daemon.driver.stop()
      // After stop and join, the driver must report no threads.
      bed.daemon.driver.join(5000)
      assertEquals(emptyList<Thread>(), bed.daemon.driver.getThreads())
    }
  }
}
