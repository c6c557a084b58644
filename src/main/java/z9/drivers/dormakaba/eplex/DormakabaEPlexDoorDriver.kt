/*
 * Caches per-door state, keyed by Door unid, built from the database for enabled doors of the lock
 * device module. run fills the cache at start and findDoorStateByUnid fills misses on demand.
 * onDbChanges drops and rebuilds entries when a Door or a Cred changes. Each state holds the lock
 * id, the credential map of the door's account and a live lookup of its controller's API. Every
 * database read uses a fresh uncached session that withSession opens and closes.
 */
package z9.drivers.dormakaba.eplex

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.dev.DevMod
import z9.om.dev.types.Controller
import z9.om.dev.types.Door

/** What the door driver knows of one ePlex Door. */
class DormakabaEPlexDoorStateExtension(
    /** The door's externalId; null when it is not a UUID. */
    val lockId: UUID?,
    /** ePlex credential id (a Cred's externalId) -> the Cred's unid, for the Creds of the door's account. */
    val credIdToCredUnid: Map<String, Int>)

/**
 * api is looked up on every read rather than stored, so a controller that connects, disconnects or
 * is replaced is seen at once. It is null when the door has no integration controller, the
 * controller has no state, or it is not connected.
 */
class DormakabaEPlexDoorState(
    val doorUnid: Int,
    val accountUnid: Int?,
    /** The integration controller that the door's gateway hangs under. */
    private val integrationControllerUnid: Int?,
    val logPrefix: String,
    val ext: DormakabaEPlexDoorStateExtension,
    private val driver: DormakabaEPlexDriver) {

  /** The API of the integration controller, null while it is not connected. */
  val api: DormakabaEPlexApi?
    get() = integrationControllerUnid?.let { driver.findControllerStateByUnid(it) }?.takeIf { it.connected }?.api
}

/**
 * Keeps a state for each enabled ePlex Door, current with Door and Cred changes, for door-mode
 * changes and audit credentials. It runs no threads of its own.
 */
class DormakabaEPlexDoorDriver(private val driver: DormakabaEPlexDriver) {
  private val doorStates = ConcurrentHashMap<Int, DormakabaEPlexDoorState>()

  fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
    withSession { s ->
      val doors = s.createQuery("from Door where devMod = :m and enabled = true", Door::class.java)
          .setParameter("m", DevMod.DOOR_DORMAKABA_EPLEX).list()
      for (door in doors) loadDoorState(s, door)
    }
    logger.info("DormakabaEPlexDoorDriver.run: " + doorStates.size + " door states")
  }

  /** Doors imported since run are loaded when first asked for. */
  fun findDoorStateByUnid(unid: Int): DormakabaEPlexDoorState? =
      doorStates[unid] ?: withSession { s -> s.get(Door::class.java, unid)?.let { loadDoorState(s, it) } }

  fun onDbChanges(changes: List<DbChange>) {
    for (change in changes) {
      val obj = change.obj
      if (obj is Door) {
        // Removed first, so a deleted Door, or one no longer enabled or of this module, leaves no
        // stale state. Otherwise the state is rebuilt at once from the database.
        doorStates.remove(obj.unid)
        if (!change.deleted) findDoorStateByUnid(obj.unid!!)
      } else if (obj is Cred) {
        // Every door of the Cred's account gets its credential map again.
        val accountUnid = obj.account?.unid
        // A Cred with no account refreshes the cached doors whose accountUnid is null, which
        // matches the account is null query in loadDoorState. Doors not in the cache are not
        // touched.
        withSession { s ->
          for (state in doorStates.values.filter { it.accountUnid == accountUnid }) {
            s.get(Door::class.java, state.doorUnid)?.let { loadDoorState(s, it) }
          }
        }
      }
    }
  }

  fun healthCheck() {
    if (logger.isDebugEnabled) logger.debug("DormakabaEPlexDoorDriver.healthCheck: " + doorStates.size + " door states")
  }

  fun abort() = doorStates.clear()

  fun stop() = doorStates.clear()

  fun getThreads(): List<Thread>? = null

  fun join(millis: Int) {}

  /** Builds and keeps the state of an enabled ePlex Door; null for any other. */
  private fun loadDoorState(s: Session, door: Door): DormakabaEPlexDoorState? {
    // enabled != true also rejects a null enabled. A Door that fails this check gets null and is
    // not cached, so every later lookup of it queries the database again.
    if (door.devMod != DevMod.DOOR_DORMAKABA_EPLEX || door.enabled != true) {
      doorStates.remove(door.unid)
      return null
    }
    // Null for a missing or non-UUID externalId such as "not-a-lock-id"; the state is still built,
    // only without a lock id.
    val lockId = door.externalId?.let { runCatching { UUID.fromString(it) }.getOrNull() }
    val gateway = ObjectModel.proxySafeCast(door.physicalParent, Controller::class.java)
    val accountUnid = door.account?.unid
    // HQL's = never matches a null parameter, so a door without an account needs the is null form
    // to find the Creds that have no account.
    val accountCond = if (accountUnid == null) "account is null" else "account.unid = :a"
    val q = s.createQuery("from Cred where externalId is not null and " + accountCond, Cred::class.java)
    if (accountUnid != null) q.setParameter("a", accountUnid)
    // If two Creds share an externalId, associate keeps the one that comes later in the list.
    val credIdToCredUnid = q.list().associate { it.externalId!! to it.unid!! }
    val state = DormakabaEPlexDoorState(door.unid!!, accountUnid, gateway?.physicalParent?.unid, "[" + door.name + "] ",
        DormakabaEPlexDoorStateExtension(lockId, credIdToCredUnid), driver)
    doorStates[door.unid!!] = state
    return state
  }

  private fun <T> withSession(work: (Session) -> T): T {
    val s = driver.dbFacade.openSessionNoCache()
    try {
      return work(s)
    } finally {
      DbFacade.closeSession(logger, s)
    }
  }
}
