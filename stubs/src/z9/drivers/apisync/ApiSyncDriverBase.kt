// Stand-in for the daemon that loads the driver: the base of drivers that mirror a remote API.
// It connects each integration controller, syncs the account's Sites (and Doors) to the API,
// and runs the periodic work, all on a keyed executor.
package z9.drivers.apisync

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.hibernate.Session
import org.slf4j.Logger
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.om.Site
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.xml.AccountRef

class UnusedApiSyncSelectiveDeleteIterator
class UnusedApiSyncPollEvtsIterator

/** What is known of a domain object's remote copy, kept between sync passes. */
class SyncStateElement {
  var remoteTag: String? = null
}

/** What a sync pass learnt of the remote copy; its remoteTag is kept. */
class SyncUpdateSpec {
  var remoteTag: String? = null
}

class ApiSyncTaskElement(val syncObjType: SyncObjType, val obj: Any, val syncStateElement: SyncStateElement, val syncUpdateSpec: SyncUpdateSpec?) {
  var apiUpdate: Any? = null
  var apiDelete: Any? = null
}

/** Runs tasks on a few threads; tasks with the same non-null key run one at a time, in order. */
class KeyedExecutor(threadGroup: ThreadGroup, name: String, numThreads: Int, private val log: Logger) {
  val threads = CopyOnWriteArrayList<Thread>()
  val pool = ScheduledThreadPoolExecutor(numThreads) { r ->
    Thread(threadGroup, r, name + "-" + threads.size).also { it.isDaemon = true; threads.add(it) }
  }.also { it.executeExistingDelayedTasksAfterShutdownPolicy = false }
  private val tails = ConcurrentHashMap<Int, CompletableFuture<Void>>()

  fun submit(key: Int?, task: Runnable) = submit(key, "", task)

  fun submit(key: Int?, logPrefix: String, task: Runnable) {
    val guarded = Runnable {
      try {
        task.run()
      } catch (e: Throwable) {
        log.error(logPrefix + "executor: task failed: " + e, e)
      }
    }
    if (pool.isShutdown) return
    if (key == null) {
      pool.execute(guarded)
    } else {
      tails.compute(key) { _, tail -> (tail ?: CompletableFuture.completedFuture(null)).thenRunAsync(guarded, pool) }
    }
  }

  fun schedule(key: Int?, task: Runnable, delay: Int, unit: TimeUnit) {
    if (!pool.isShutdown) pool.schedule({ submit(key, task) }, delay.toLong(), unit)
  }
}

abstract class ApiSyncDriverBase<A, C, D, SDI, PEI, EXT>(
    val devPlatform: DevPlatform,
    val name: String,
    val devMod: DevMod,
    private val syncObjTypes: Array<SyncObjType>,
    private val syncObjSubTypes: Set<SyncObjSubType>,
    private val batchSizes: Map<SyncObjType, Int>,
    private val syncDevPlatform: DevPlatform,
    private val connectRetryDelayMs: Int,
    private val periodicSyncIntervalMs: Int,
    private val log: Logger) {

  lateinit var daemonGlobals: Z9DaemonGlobals
  val dbFacade: DbFacade get() = daemonGlobals.dbFacade
  lateinit var executor: KeyedExecutor
  private val controllerStates = ConcurrentHashMap<Int, ControllerState>()

  /** One integration Controller row and its connection. */
  inner class ControllerState(controller: Controller) {
    val controllerUnid: Int? = controller.unid
    val logPrefix = "[" + controller.name + "] "
    val controllerAddress: String? = controller.address
    val controllerPort: Int? = controller.port
    val controllerUsername: String? = controller.username
    val controllerPassword: String? = controller.password
    val controllerDisableEncryption: Boolean = controller.disableEncryption ?: false
    val accountRef: AccountRef? = controller.account?.let { AccountRef(it.unid!!) }
    @Volatile var removed = false
    @Volatile var connected = false
    @Volatile var api: A? = null
    @Volatile var cache: C? = null
    @Volatile var domain2api: D? = null
    @Volatile var ext: EXT? = null
    /** By syncObjType and unid. */
    val syncStates = ConcurrentHashMap<String, SyncStateElement>()
  }

  abstract fun onControllerStateRemoved(controllerState: ControllerState)
  abstract fun doConnect(controllerState: ControllerState)
  abstract fun reportOnline(controllerState: ControllerState)
  abstract fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?)
  abstract fun doMaintainConnect(controllerState: ControllerState)
  abstract fun doConnectSync(controllerState: ControllerState)
  abstract fun periodicSync(controllerState: ControllerState)
  abstract fun pollEvts(controllerState: ControllerState)
  abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
  abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
  abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)
  abstract fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: MutableList<ApiSyncTaskElement>)

  open fun getNumExecutorThreads() = 1

  fun findControllerStateByUnid(unid: Int): ControllerState? = controllerStates[unid]

  /** Starts a connection for each enabled integration Controller of this driver. */
  open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
    this.daemonGlobals = daemonGlobals
    executor = KeyedExecutor(threadGroup, name, getNumExecutorThreads(), log)
    val s = dbFacade.openSessionNoCache()
    try {
      val controllers = s.createQuery("from Controller where devMod = :m and enabled = true", Controller::class.java)
          .setParameter("m", devMod).list()
      for (controller in controllers) {
        val controllerState = ControllerState(controller)
        controllerStates[controller.unid!!] = controllerState
        executor.submit(controller.unid, controllerState.logPrefix) { step(controllerState) }
      }
    } finally {
      DbFacade.closeSession(log, s)
    }
  }

  /** Connects the controller or, once connected, runs its periodic work; then schedules the next step. */
  private fun step(controllerState: ControllerState) {
    if (controllerState.removed) return
    val method = if (controllerState.connected) "maintain" else "connect"
    try {
      if (!controllerState.connected) {
        doConnect(controllerState)
        reportOnline(controllerState)
        doConnectSync(controllerState)
        syncPass(controllerState, loadAccountObjs(controllerState), false)
        controllerState.connected = true
        log.info(controllerState.logPrefix + "connect: connected")
      } else {
        doMaintainConnect(controllerState)
        periodicSync(controllerState)
        pollEvts(controllerState)
      }
      executor.schedule(controllerState.controllerUnid, { step(controllerState) }, periodicSyncIntervalMs, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
      log.warn(controllerState.logPrefix + method + ": failed, retrying in " + connectRetryDelayMs + " ms: " + e)
      controllerState.connected = false
      executor.schedule(controllerState.controllerUnid, { step(controllerState) }, connectRetryDelayMs, TimeUnit.MILLISECONDS)
      reportOffline(controllerState, (e as? CommOfflineReasonException)?.commOfflineReason)
    }
  }

  private fun loadAccountObjs(controllerState: ControllerState): List<Any> {
    val accountUnid = controllerState.accountRef?.unid ?: return emptyList()
    val s = dbFacade.openSessionNoCache()
    try {
      val objs = ArrayList<Any>()
      if (SyncObjType.SITE in syncObjTypes) {
        objs.addAll(s.createQuery("from Site where account.unid = :a", Site::class.java).setParameter("a", accountUnid).list())
      }
      if (SyncObjType.DEV in syncObjTypes && SyncObjSubType.DEV_DOOR in syncObjSubTypes) {
        objs.addAll(s.createQuery("from Door where account.unid = :a and devPlatform = :p", Door::class.java)
            .setParameter("a", accountUnid).setParameter("p", syncDevPlatform).list())
      }
      return objs
    } finally {
      DbFacade.closeSession(log, s)
    }
  }

  /** Pushes objs (or, when deleted, their removal) to the controller's API, in batches. */
  private fun syncPass(controllerState: ControllerState, objs: List<Any>, deleted: Boolean) {
    val s = dbFacade.openSessionNoCache()
    try {
      for ((syncObjType, group) in objs.groupBy { if (it is Site) SyncObjType.SITE else SyncObjType.DEV }) {
        for (batch in group.chunked(batchSizes[syncObjType] ?: 100)) {
          val taskElements = ArrayList<ApiSyncTaskElement>()
          for (obj in batch) {
            val stateKey = syncObjType.name + ":" + (if (obj is Site) obj.unid else (obj as Dev).unid)
            val taskElement = ApiSyncTaskElement(syncObjType, obj, controllerState.syncStates.getOrPut(stateKey) { SyncStateElement() }, SyncUpdateSpec())
            try {
              if (deleted) domain2ApiDelete(controllerState, taskElement, s) else domain2ApiUpdate(controllerState, taskElement, s)
            } catch (e: SkipDomainObjectException) {
              if (log.isDebugEnabled) log.debug(controllerState.logPrefix + "syncPass: skipped " + stateKey + ": " + e.message)
              continue
            }
            executeSyncTaskElement(controllerState, taskElement)
            taskElement.syncUpdateSpec?.remoteTag?.let { taskElement.syncStateElement.remoteTag = it }
            if (deleted) controllerState.syncStates.remove(stateKey)
            taskElements.add(taskElement)
          }
          postExecuteSyncTaskElements(controllerState, taskElements)
        }
      }
    } finally {
      DbFacade.closeSession(log, s)
    }
  }

  /** A changed Site is synced by each connected controller of its account; a removed integration Controller is dropped. */
  open fun onDbChanges(changes: List<DbChange>) {
    for (change in changes) {
      val obj = change.obj
      if (obj is Site) {
        for (controllerState in controllerStates.values) {
          if (!controllerState.connected || controllerState.accountRef?.unid != obj.account?.unid) continue
          executor.submit(controllerState.controllerUnid, controllerState.logPrefix) { syncPass(controllerState, listOf(obj), change.deleted) }
        }
      } else if (obj is Controller && obj.devMod == devMod && (change.deleted || obj.enabled != true)) {
        val controllerState = controllerStates.remove(obj.unid) ?: continue
        controllerState.removed = true
        log.info(controllerState.logPrefix + "onDbChanges: integration controller removed")
        onControllerStateRemoved(controllerState)
      }
    }
  }

  open fun doorModeChange(sessionHolder: SessionHolder, dev: Dev, params: DoorModeDevActionParams) {
    log.info("doorModeChange: door mode of " + dev.name + " is not handled by this driver")
  }

  open fun healthCheck() {
    val alive = executor.threads.count { it.isAlive }
    log.info("healthCheck: " + alive + " executor threads alive, " + executor.pool.queue.size + " tasks queued")
  }

  open fun stop() {
    for (controllerState in controllerStates.values) controllerState.removed = true
    controllerStates.clear()
    executor.pool.shutdown()
  }

  open fun abort() {
    stop()
    executor.pool.shutdownNow()
  }

  /** Waits up to millis in all for the executor's threads to end. */
  open fun join(millis: Int) {
    val deadline = System.currentTimeMillis() + millis
    for (thread in executor.threads) thread.join(maxOf(1L, deadline - System.currentTimeMillis()))
  }

  open fun getThreads(): List<Thread>? = executor.threads.filter { it.isAlive }
}
