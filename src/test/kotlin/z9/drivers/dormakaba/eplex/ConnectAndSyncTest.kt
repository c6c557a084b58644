/*
 * End-to-end tests of the driver against a local API server and broker started by EPlexTestBed.
 * They cover connecting and the offline reasons, working through the shared connection, importing
 * the device tree, setting gateway clocks, and mirroring Site adds and deletes. Each test builds
 * its own bed, closes it with use, and waits on database state through await, because the driver's
 * effects appear asynchronously.
 */
package z9.drivers.dormakaba.eplex

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.dormakaba.eplex.EPlexTestBed.Companion.await
import z9.om.Site
import z9.om.dev.DevMod
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.evt.EvtCode

/** Jobs 1-5: connecting, import, gateway clocks and site sync. */
class ConnectAndSyncTest {
  @Test
  fun `a controller with its own address and credentials reports ONLINE and UNENCRYPTED`() {
    EPlexTestBed().use { bed ->
      await { bed.controller().commState == CommState.ONLINE }
      assertEquals(CommEncryptionState.UNENCRYPTED, bed.controller().commEncryptionState)
      // Exactly one event is expected for the controller: CONTROLLER_ONLINE.
      assertEquals(listOf(EvtCode.CONTROLLER_ONLINE), bed.evts(bed.daemon.controllerUnid).map { it.evtCode })
    }
  }

  @Test
  fun `a wrong password reports OFFLINE with no reason, a closed port OFFLINE with NETWORK`() {
    // A wrong password still reaches the server, so the offline state carries no reason. A port
    // with nothing listening refuses the connection, which maps to NETWORK.
    EPlexTestBed(password = "wrong").use { bed ->
      await { bed.controller().commState == CommState.OFFLINE }
      assertNull(bed.controller().commOfflineReason)
    }
    EPlexTestBed(port = EPlexTestBed.freePort()).use { bed ->
      await { bed.controller().commState == CommState.OFFLINE }
      assertEquals(CommOfflineReason.NETWORK, bed.controller().commOfflineReason)
    }
  }

  @Test
  fun `a controller without its own connection goes through the shared one, and stays OFFLINE NETWORK without it`() {
    // ownConnection false leaves out the controller.* properties, and shared true supplies the
    // eplex.api* ones.
    EPlexTestBed(ownConnection = false, shared = true).use { bed ->
      bed.awaitImported()
      assertEquals(CommState.ONLINE, bed.controller().commState)
      // The shared MQTT client carries the controller's messages.
      bed.publish("Gateway/" + bed.gateway2.id + "/Status", "{}")
      await { bed.dev(bed.gateway2.id).commState == CommState.ONLINE }
    }
    // This bed sets neither kind of connection, so the controller is expected to stay OFFLINE with
    // NETWORK as the reason.
    EPlexTestBed(ownConnection = false).use { bed ->
      await { bed.controller().commOfflineReason == CommOfflineReason.NETWORK }
      assertEquals(CommState.OFFLINE, bed.controller().commState)
    }
  }

  @Test
  fun `sites, gateways and locks are imported once`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      // The gateway clock is set on the periodic sync, which imports again.
      await { bed.gateway1.clockOffsetSeconds == 0L }
      val devs = bed.devs()
      // Five Devs are expected: the controller, the two gateways and the two locks. The single
      // Site shows that the periodic import made no duplicates.
      assertEquals(5, devs.size)
      assertEquals(1, bed.query("from Site", Site::class.java).size)
      val gateway = bed.dev(bed.gateway1.id)
      assertEquals(DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY, gateway.devMod)
      assertEquals(bed.daemon.controllerUnid, gateway.physicalParent?.unid)
      assertEquals(gateway.unid, bed.dev(bed.lock1.id).physicalParent?.unid)
      assertEquals(DevMod.DOOR_DORMAKABA_EPLEX, bed.dev(bed.lock1.id).devMod)
    }
  }

  @Test
  fun `a gateway clock more than 5 s off is set, one within 5 s is not`() {
    EPlexTestBed().use { bed ->
      await { bed.gateway1.clockOffsetSeconds == 0L }
      // G1 starts 30 s ahead and is expected to be set to zero. G2, at 3 s, is within the 5 s
      // limit and keeps its offset.
      assertEquals(3L, bed.gateway2.clockOffsetSeconds)
    }
  }

  @Test
  fun `an added Site is created in ePlex with its id as externalId, a deleted one is deleted there`() {
    EPlexTestBed().use { bed ->
      bed.awaitImported()
      assertEquals("saved Site", bed.daemon.command("site add Lobby"))
      var lobby: Site? = null
      // Polls until the Lobby Site has been given an externalId, which is the id of the site
      // created on the server.
      await {
        lobby = bed.query("from Site where name = 'Lobby'", Site::class.java).single().takeIf { it.externalId != null }
        lobby != null
      }
      assertTrue(bed.server.seed.sites.any { it.id.toString() == lobby!!.externalId })
      assertEquals("deleted Site", bed.daemon.command("site delete " + lobby!!.unid))
      await { bed.server.seed.sites.none { it.id.toString() == lobby!!.externalId } }
      // Only the seeded site remains.
      assertEquals(1, bed.server.seed.sites.size)
    }
  }
}
