/*
 * Connects Dormakaba ePlex locks to the z9 daemon. Each integration controller reaches the ePlex
 * REST API in one of two ways: through its own address and credentials, or through one shared
 * connection built from the global driver config. An MQTT subscriber on the Gateway topics
 * delivers live status and audit messages. Connect and periodic sync refresh an in-memory cache of
 * sites, gateways and locks, import the missing ones as Site, Controller and Door rows keyed by
 * externalId, and record which controller state owns each gateway. MQTT callbacks are queued on
 * the executor, routed by gateway id to a controller state, and turned into device state deltas or
 * events. Outbound work covers creating and deleting remote sites, hourly gateway clock checks and
 * lock door-mode commands; a companion door driver shares the lifecycle calls.
 */
package z9.drivers.dormakaba.eplex

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.isActive
import org.hibernate.Session
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommActivityStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApi
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiCache
import z9.drivers.dormakaba.eplex.api.DormakabaEPlexApiInvocationException
import z9.drivers.dormakaba.eplex.api.om.BatteryStatus
import z9.drivers.dormakaba.eplex.api.om.CommandBaseDto
import z9.drivers.dormakaba.eplex.api.om.GatewayDto
import z9.drivers.dormakaba.eplex.api.om.LockDto
import z9.drivers.dormakaba.eplex.api.om.LockFunction
import z9.drivers.dormakaba.eplex.api.om.SiteDto
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClient
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexMqttClientCallback
import z9.drivers.dormakaba.eplex.mqtt.DormakabaEPlexParsedTopic
import z9.drivers.dormakaba.eplex.mqtt.MqttAuditDto
import z9.drivers.dormakaba.eplex.mqtt.MqttGatewayStatusDto
import z9.drivers.dormakaba.eplex.mqtt.MqttLockStatusDto
import z9.drivers.dormakaba.eplex.mqtt.MqttRouterStatusDto
import z9.drivers.dormakaba.eplex.mqtt.MqttTransferStatusDto
import z9.meta.ObjectModel
import z9.om.Account
import z9.om.Site
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommActivityState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeStaticState
import z9.om.dev.types.DoorModeType
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Dates
import z9.util.NullSafe
import z9.xml.ControllerRef
import z9.xml.DoorRef
import z9.xml.SiteRef

/**
 * Two connection modes live side by side: per-controller APIs and MQTT clients keyed by controller
 * unid, and one shared API and MQTT client held in atomics. Routing state in
 * gatewayToControllerState ties both modes to the controller states that handle incoming messages.
 */
class DormakabaEPlexDriver : ApiSyncDriverBase<DormakabaEPlexApi, DormakabaEPlexApiCache, Domain2DormakabaEplex, UnusedApiSyncSelectiveDeleteIterator, UnusedApiSyncPollEvtsIterator, DormakabaEPlexControllerExt> {
  /**
   * Registers with the base on the ePlex platform under NAME with the integration dev mod, naming
   * SITE and DEV as sync object types and DEV_DOOR as the handled subtype.
   */
  constructor() : super(
      DevPlatform.DORMAKABA_EPLEX,
      NAME,
      DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION,
      arrayOf(SyncObjType.SITE, SyncObjType.DEV),
      setOf(SyncObjSubType.DEV_DOOR),
      mapOf(SyncObjType.SITE to 50),
      DevPlatform.DORMAKABA_EPLEX,
      5000,
      5000,
      logger)

  /**
   * One HTTP client shared by every API instance, per-controller and shared; closed at stop and
   * made again at run.
   */
  private var client = HttpClient(CIO)

  /**
   * Door driver that receives this instance. Most lifecycle overrides below forward to it after
   * the base call, while stop calls it first. onMqttAudit and doorModeChange read its per-door
   * state through findDoorStateByUnid.
   */
  internal val doorDriver = DormakabaEPlexDoorDriver(this)

  // Shared API client (when only a global API URL is provided, not per-controller)
  private val sharedApi = AtomicReference<DormakabaEPlexApi?>(null)
  /**
   * Set only after a successful ping in tryConnectSharedApi, and cleared on failure or stop.
   * doConnect checks it in addition to a non-null sharedApi because sharedApi can stay set after a
   * later MQTT failure clears this flag.
   */
  private val sharedApiConnected = AtomicBoolean(false)
  /**
   * Published only after its subscribe succeeds. Replacement goes through getAndSet, so only one
   * caller ever receives and disconnects the previous client.
   */
  private val sharedMqttClient = AtomicReference<DormakabaEPlexMqttClient?>(null)
  /**
   * Keeps at most one shared-API retry pending. scheduleApiRetry sets it; each connect attempt and
   * stop clear it.
   */
  private val apiRetryScheduled = AtomicBoolean(false)

  // Gateway ID -> ControllerState mapping for routing MQTT messages
  private val gatewayToControllerState = ConcurrentHashMap<String, ControllerState>()

  /**
   * Uses one executor thread when the driver config leaves the count unset.
   */
  override fun getNumExecutorThreads(): Int {
    return daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig.numExecutorThreads ?: 1
  }

  /**
   * Drops every gateway route whose value is this exact state object (identity compare, not
   * equals). Later messages for those gateways then fall back to the database lookup in
   * MqttRoutingTask. The entry iterator's remove is allowed on a ConcurrentHashMap while
   * iterating. Afterwards the controller's own MQTT client, if any, is disconnected.
   */
  override fun onControllerStateRemoved(controllerState: ControllerState) {
    // Remove gateway mappings for this controller
    val iter = gatewayToControllerState.entries.iterator()
    while (iter.hasNext()) {
      val entry = iter.next()
      // Identity comparison keeps a new ControllerState for the same controller, already stored
      // under the same gateway, from being removed by an older object.
      if (entry.value === controllerState) {
        iter.remove()
        logger.info(controllerState.logPrefix + "onControllerStateRemoved: removed gateway mapping " + entry.key)
      }
    }
    // Stop controller-specific MQTT client
    stopMqttForController(controllerState.controllerUnid!!)
  }

  /**
   * Chooses the API for this controller, verifies reachability when the API is per-controller,
   * then installs a fresh domain mapper and cache and loads audit type names. A
   * CommOfflineReasonException thrown here reports the controller offline with that reason.
   */
  override fun doConnect(controllerState: ControllerState) {
    // If controller-specific credentials are provided, create a per-controller API connection;
    // otherwise, use the shared global API connection
    val hasControllerAddress = !NullSafe.isNullOrBlank(controllerState.controllerAddress)
    // Username and password must both be non-blank. An address with only one of them still uses
    // the shared connection.
    val hasControllerCredentials = !NullSafe.isNullOrBlank(controllerState.controllerUsername) && !NullSafe.isNullOrBlank(controllerState.controllerPassword)
    val useControllerSpecificApi = hasControllerAddress && hasControllerCredentials

    val api = if (useControllerSpecificApi) {
      // Controller-specific API - create a dedicated connection
      // Construct the URL from the controller address and port, respecting encryption settings
      val encryptionScheme = if (controllerState.controllerDisableEncryption) "http" else "https"
      val portPart = if (controllerState.controllerPort != null && controllerState.controllerPort != 0) ":" + controllerState.controllerPort else ""
      val controllerSpecificBaseUrl = encryptionScheme + "://" + controllerState.controllerAddress + portPart
      val controllerApi = DormakabaEPlexApi(client, controllerSpecificBaseUrl,
          controllerState.controllerUsername!!, controllerState.controllerPassword!!, controllerState.logPrefix)
      try {
        // The result is discarded. The call only proves that the address and credentials work
        // before the API is installed.
        controllerApi.listSites() // ping
      } catch (e: DormakabaEPlexApiInvocationException) {
        // toCommOfflineReason classifies the underlying cause. When it yields a reason, the
        // failure is reported as that offline reason; otherwise the original invocation exception
        // propagates unchanged.
        val commOfflineReason = toCommOfflineReason(e.cause)
        if (commOfflineReason != null) {
          throw CommOfflineReasonException(commOfflineReason, e)
        }
        throw e
      }
      logApiVersion(controllerState.logPrefix, controllerApi)
      controllerApi

    } else {
      // Use the shared global API connection
      val shared = sharedApi.get()
      if (shared == null || !sharedApiConnected.get()) {
        // Shared-mode controllers cannot connect until tryConnectSharedApi has succeeded. Until
        // then each attempt ends offline with reason NETWORK.
        throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Shared ePlex API not connected")
      }
      shared
    }

    // The domain mapper and cache are rebuilt on every connect, so a reconnect starts with an
    // empty cache until doConnectSync refreshes it. ext is created only once, so per-gateway
    // time-sync stamps survive reconnects; the audit type map is rebuilt by loadAuditTypes.
    controllerState.api = api

    // Initialize domain2api
    controllerState.domain2api = Domain2DormakabaEplex(controllerState.logPrefix)

    // Initialize API cache
    controllerState.cache = DormakabaEPlexApiCache(controllerState.logPrefix)

    // Initialize controller extension
    if (controllerState.ext == null) {
      controllerState.ext = DormakabaEPlexControllerExt()
    }

    // Load audit type definitions
    loadAuditTypes(controllerState)

    // Start dedicated MQTT subscriber for this controller if it has its own credentials
    if (useControllerSpecificApi) {
      // Shared-mode controllers get no client of their own. Their gateway messages arrive through
      // the shared client and reach them through gatewayToControllerState.
      startMqttForController(controllerState)
    }
  }

  override fun reportOnline(controllerState: ControllerState) {
    // The encryption state mirrors controllerDisableEncryption, the same flag that chose http or
    // https in doConnect. It therefore matches the API URL only for per-controller connections.
    dbFacade.changeDevAspectState(
        controllerState.logPrefix,
        controllerState.controllerUnid!!,
        CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
        CommEncryptionStateDelta(if (controllerState.controllerDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED))
  }

  override fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?) {
    // The offline reason may be null and is passed through as is.
    dbFacade.changeDevAspectState(
        controllerState.logPrefix,
        controllerState.controllerUnid!!,
        CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.CONTROLLER_OFFLINE)),
        CommOfflineReasonDelta(commOfflineReason))
  }

  /**
   * Prefers the controller's own MQTT client and otherwise reconnects the shared one. Every
   * shared-mode controller therefore calls connect on the same shared client.
   */
  override fun doMaintainConnect(controllerState: ControllerState) {
    // Maintain MQTT connection if it was established
    val controllerMqtt = mqttClientsByControllerUnid[controllerState.controllerUnid]
    if (controllerMqtt != null) {
      controllerMqtt.connect()
    } else {
      sharedMqttClient.get()?.connect()
    }
  }

  /**
   * The cache refresh must come first because importRemoteSitesAndDevices reads only the cache,
   * never the API.
   */
  override fun doConnectSync(controllerState: ControllerState) {
    refreshCache(controllerState)
    importRemoteSitesAndDevices(controllerState)
  }

  /**
   * Same steps as the connect sync, plus the gateway clock check, which reads the gateway list
   * just refreshed.
   */
  override fun periodicSync(controllerState: ControllerState) {
    refreshCache(controllerState)
    importRemoteSitesAndDevices(controllerState)
    syncGatewayTimes(controllerState)
  }

  // Polls each online gateway's `gatewayStatus` timestamp and re-issues `SetDateTime` when the delta
  // vs host clock exceeds the threshold, rate-limited per gateway.
  private fun syncGatewayTimes(controllerState: ControllerState) {
    // Returns silently when the controller has not completed doConnect.
    val api = controllerState.api ?: return
    val cache = controllerState.cache ?: return
    val ext = controllerState.ext ?: return
    val now = Instant.now()
    // Example: an online gateway last synced at 10:00 is skipped at 10:30 and checked again at or
    // after 11:00. Offline gateways are skipped without touching their stamp.
    for (g in cache.getAllGateways()) {
      if (!g.online) {
        if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "syncGatewayTimes: gateway " + g.id + " offline, skipping")
        continue
      }
      val lastSync = ext.lastGatewayTimeSyncAt[g.id]
      // A gateway never synced has no stamp, so it is checked on the first periodic sync after
      // connect.
      if (lastSync != null && Duration.between(lastSync, now) < GATEWAY_TIME_SYNC_INTERVAL) {
        if (logger.isTraceEnabled) logger.trace(controllerState.logPrefix + "syncGatewayTimes: gateway " + g.id + " last synced at " + lastSync + ", skipping")
        continue
      }
      // The stamp is written before the API calls, so a gateway whose status or SetDateTime call
      // fails also waits a full interval before the next try.
      ext.lastGatewayTimeSyncAt[g.id] = now
      try {
        val status = api.gatewayStatus(g.id, CommandBaseDto(1))
        val gatewayTs = status.timeStamp
        if (gatewayTs == null) {
          // Drift can't be measured without a timestamp; correct it unconditionally.
          logger.info(controllerState.logPrefix + "syncGatewayTimes: gateway " + g.id + " returned no timeStamp; issuing SetDateTime unconditionally")
          api.gatewaySetDateTime(g.id, CommandBaseDto(1))
          continue
        }
        // A positive delta means the gateway clock runs ahead of the host. Example: gateway time
        // 12:00:07.000 against host 12:00:00.000 gives 7000 ms, which is over the 5000 ms
        // threshold and triggers SetDateTime; a delta of -3000 ms is within the threshold.
        val delta = gatewayTs.toInstant().toEpochMilli() - System.currentTimeMillis()
        if (kotlin.math.abs(delta) > GATEWAY_TIME_DELTA_THRESHOLD_MS) {
          logger.info(controllerState.logPrefix + "syncGatewayTimes: gateway " + g.id + " drift " + delta + "ms exceeds threshold " + GATEWAY_TIME_DELTA_THRESHOLD_MS + "ms; issuing SetDateTime")
          api.gatewaySetDateTime(g.id, CommandBaseDto(1))
        } else if (logger.isDebugEnabled) {
          logger.debug(controllerState.logPrefix + "syncGatewayTimes: gateway " + g.id + " drift " + delta + "ms within threshold")
        }
      } catch (e: Exception) {
        // Failures are logged per gateway, and the loop continues with the remaining gateways.
        logger.warn(controllerState.logPrefix + "syncGatewayTimes: gateway " + g.id + " failed: " + e.javaClass.simpleName + " " + e)
      }
    }
  }

  /**
   * Only sites are pushed. A site that already has an externalId gets it copied into remoteTag, so
   * executeSyncTaskElement treats it as existing and creates nothing; a remoteTag that is still
   * null leads to a remote create.
   */
  override fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
    if (taskElement.syncObjType == SyncObjType.SITE) {
      val site = taskElement.obj as Site
      if (site.externalId != null) {
        taskElement.syncStateElement.remoteTag = site.externalId
      }
      // executeSyncTaskElement checks only that apiUpdate is non-null; it never reads the object's
      // contents.
      taskElement.apiUpdate = SiteDto(UUID(0L, 0L))
    } else {
      // Any non-site task element is skipped rather than failing the batch.
      throw SkipDomainObjectException("Unsupported syncObjType " + taskElement.syncObjType)
    }
  }

  /**
   * Only sites with a remoteTag can be deleted remotely. Every other case is skipped through
   * SkipDomainObjectException.
   */
  override fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
    taskElement.apiDelete = when (taskElement.syncObjType) {
      SyncObjType.SITE -> taskElement.syncStateElement.remoteTag
      else -> null
    }
    if (taskElement.apiDelete == null) {
      throw SkipDomainObjectException("No remoteTag for delete")
    }
  }

  /**
   * Runs one task element against the ePlex API. Site updates that already have a remoteTag send
   * nothing, and every non-site type is ignored.
   */
  override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
    val api = controllerState.api!!
    when (taskElement.syncObjType) {
      SyncObjType.SITE -> {
        if (taskElement.apiDelete != null) {
          val remoteTag = taskElement.syncStateElement.remoteTag ?: return
          // The remoteTag must be a UUID string, because UUID.fromString throws on anything else.
          api.deleteSite(UUID.fromString(remoteTag))
        } else if (taskElement.apiUpdate != null && taskElement.syncStateElement.remoteTag == null) {
          // Creating new site
          val createdSite = api.createSite()
          // The new remote id is recorded only when a syncUpdateSpec exists.
          // postExecuteSyncTaskElements later copies it into the Site's externalId.
          taskElement.syncUpdateSpec?.remoteTag = createdSite.id.toString()
          // externalId is set later by postExecuteSyncTaskElements
        }
      }
      else -> {
        // Other types not handled
      }
    }
  }

  // Sets the externalId of newly created sites from the remoteTag returned by the API
  override fun postExecuteSyncTaskElements(controllerState: ControllerState, taskElements: MutableList<ApiSyncTaskElement>) {
    // Runs in its own session after the batch. Each site is reloaded by unid, so the entity
    // carried on the task element is never updated directly.
    val s = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(s)
      for (taskElement in taskElements) {
        if (taskElement.syncObjType == SyncObjType.SITE) {
          val syncUpdateSpec = taskElement.syncUpdateSpec
          if (syncUpdateSpec != null && syncUpdateSpec.remoteTag != null) {
            val remoteTag = syncUpdateSpec.remoteTag!!
            val siteObj = taskElement.obj as? Site ?: continue
            val attachedSite = s.get(Site::class.java, siteObj.unid)
            if (attachedSite != null) {
              // An externalId that is already set is never overwritten. A site whose externalId
              // was set elsewhere keeps that value even if a remote id was just created.
              if (attachedSite.externalId == null) {
                attachedSite.externalId = remoteTag
                s.update(attachedSite)
                logger.info(controllerState.logPrefix + "postExecuteSyncTaskElements: updated " + SiteRef(attachedSite) + " externalId=" + remoteTag)
              }
            }
          }
        }
      }
      // All site updates from the batch are committed together in one transaction.
      DbFacade.flushAndCommit(s)
    } finally {
      DbFacade.closeSession(logger, s)
    }
  }

  /**
   * Audits arrive only through MQTT, so there is nothing to poll.
   */
  override fun pollEvts(controllerState: ControllerState) {
    // No-op: audit events arrive via MQTT (see onMqttAudit).
  }

  override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
    // stop closes the HTTP client, so a run after a stop needs a fresh one before any API is built
    // on it.
    if (!client.isActive) client = HttpClient(CIO)
    super.run(daemonGlobals, threadGroup)
    // The door driver starts after the base driver. The shared API attempt comes last and, on
    // failure, only schedules a retry instead of blocking run.
    doorDriver.run(daemonGlobals, threadGroup)

    // Try to connect to the shared API for discovery operations
    tryConnectSharedApi()
  }

  /**
   * Each of these lifecycle overrides runs the base behaviour and then the same call on the door
   * driver.
   */
  override fun onDbChanges(changes: List<DbChange>) {
    super.onDbChanges(changes)
    doorDriver.onDbChanges(changes)
  }

  override fun healthCheck() {
    super.healthCheck()
    doorDriver.healthCheck()
  }

  override fun abort() {
    super.abort()
    doorDriver.abort()
  }

  /**
   * Combines both drivers' threads into one list. The result is an empty list rather than null
   * when neither has any.
   */
  override fun getThreads(): List<Thread>? {
    val threads = ArrayList<Thread>()
    super.getThreads()?.let { threads.addAll(it) }
    doorDriver.getThreads()?.let { threads.addAll(it) }
    return threads
  }

  override fun join(millis: Int) {
    super.join(millis)
    doorDriver.join(millis)
  }

  /**
   * The retry flag is cleared first, then MQTT clients are disconnected before the shared API is
   * dropped. The HTTP client closes only after super.stop has torn down the controller connections
   * that still use it.
   */
  override fun stop() {
    // Shutdown order: door driver, per-controller MQTT, shared MQTT and API, gateway routes, the
    // base controller connections, then the HTTP client.
    apiRetryScheduled.set(false)
    // Stop the door driver first
    doorDriver.stop()
    // Stop all controller-specific MQTT clients
    for (mqtt in mqttClientsByControllerUnid.values) {
      // Clients are disconnected before the map is cleared, so none stay connected without an
      // entry.
      mqtt.disconnect()
    }
    mqttClientsByControllerUnid.clear()
    // Stop the shared MQTT client then the shared HTTP API
    sharedMqttClient.getAndSet(null)?.disconnect()
    // With the shared API gone, doConnect throws NETWORK for shared-mode controllers until the
    // next run reconnects.
    sharedApi.set(null)
    sharedApiConnected.set(false)
    // Clear gateway mappings
    gatewayToControllerState.clear()
    // Stop all the controller connections
    super.stop()
    // Closing the client makes every API object built on it unusable. run checks isActive and
    // builds a new client.
    client.close()
  }

  /**
   * Attempt to connect to the shared ePlex API using the global driver config.
   * If the connection fails, schedules a retry. If no URL is configured, skips
   * (per-controller credentials will be used instead).
   *
   * Note: this is a best-effort connection; per-controller connections are independent.
   */
  private fun tryConnectSharedApi() {
    // Clearing the flag first lets a failure in this attempt schedule the next retry. A retry that
    // fires after a success returns at the connected check.
    apiRetryScheduled.set(false)
    if (sharedApiConnected.get()) {
      return
    }

    val dormakabaConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
    val baseUrl = dormakabaConfig.apiUrl
    val clientId = dormakabaConfig.apiClientId
    val clientSecret = dormakabaConfig.apiClientSecret

    // If global credentials are not configured, skip (per-controller connections will be used)
    if (baseUrl.isNullOrBlank() || clientId.isNullOrBlank() || clientSecret.isNullOrBlank()) {
      // In this case no retry is scheduled, so the shared connection stays down until the next
      // run.
      logger.info("tryConnectSharedApi: global ePlex API credentials not configured, using per-controller connections")
      return
    }

    // The shared API uses the global client id and secret with a fixed "[shared] " log prefix.
    val sharedApiConnection = DormakabaEPlexApi(client, baseUrl, clientId, clientSecret, "[shared] ")
    try {
      // The API counts as connected only after this ping succeeds.
      sharedApiConnection.listSites() // ping
      sharedApi.set(sharedApiConnection)
      sharedApiConnected.set(true)
      logger.info("tryConnectSharedApi: connected to ePlex API at $baseUrl")
      logApiVersion("[shared] ", sharedApiConnection)

      // Start the shared MQTT client if configured
      startSharedMqttIfConfigured()
    } catch (e: Exception) {
      // An exception from starting MQTT also lands here. The shared API is then marked not
      // connected, and the whole attempt, ping included, is retried, even though sharedApi still
      // holds the instance.
      logger.warn("tryConnectSharedApi: failed to connect to ePlex API at $baseUrl: $e")
      sharedApiConnected.set(false)
      // Schedule a retry
      scheduleApiRetry()
    }
  }

  /**
   * Schedule a retry of the shared API connection after a delay.
   * Only schedules one retry at a time.
   */
  private fun scheduleApiRetry() {
    // compareAndSet lets only the first caller schedule. Others return until tryConnectSharedApi
    // clears the flag.
    if (!apiRetryScheduled.compareAndSet(false, true)) {
      return // already scheduled
    }
    // Runs tryConnectSharedApi again after 30 seconds, with a null executor key.
    executor.schedule(null, { tryConnectSharedApi() }, API_RETRY_INTERVAL_SECONDS, TimeUnit.SECONDS)
    logger.info("scheduleApiRetry: will retry ePlex API connection in ${API_RETRY_INTERVAL_SECONDS} seconds")
  }

  /**
   * Starts the shared MQTT subscriber on top of the shared API. Exceptions propagate to
   * tryConnectSharedApi, which turns them into a retry.
   */
  private fun startSharedMqttIfConfigured() {
    val api = sharedApi.get() ?: return
    val dormakabaConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
    val apiUrl = dormakabaConfig.apiUrl
    val mqttHost = if (!apiUrl.isNullOrBlank()) {
      // The broker host is the host part of the API URL. An unparsable URL, or one without a host,
      // yields null, and MQTT is skipped.
      runCatching { URI(apiUrl).host }.getOrNull()
    } else null
    val mqttClientId = dormakabaConfig.mqttClientId
    if (mqttHost.isNullOrBlank() || mqttClientId.isNullOrBlank()) {
      logger.info("startSharedMqttIfConfigured: mqtt broker host or client id not configured, skipping MQTT")
      return
    }
    // Port and TLS fall back to 8883 and TLS on when the config leaves them unset.
    val port = dormakabaConfig.mqttBrokerPort ?: 8883
    val useTls = dormakabaConfig.mqttUseSsl ?: true

    // Stop any existing shared MQTT client
    sharedMqttClient.getAndSet(null)?.disconnect()

    // The callback routes messages by gateway id, so one shared client can feed several controller
    // states.
    val mqttClient = DormakabaEPlexMqttClient(
        api = api,
        brokerHost = mqttHost,
        brokerPort = port,
        clientId = mqttClientId,
        callback = MqttCallback(),
        useTls = useTls)
    mqttClient.connect()
    try {
      // The "#" multi-level MQTT wildcard subscribes to every topic under Gateway.
      mqttClient.subscribe("Gateway/#")
    } catch (e: Exception) {
      // Not published, so disconnected here before the retry makes another.
      mqttClient.disconnect()
      throw e
    }
    // The client is stored only after subscribe succeeds, so doMaintainConnect and stop see either
    // a working client or none.
    sharedMqttClient.set(mqttClient)
    logger.info("startSharedMqttIfConfigured: connected to MQTT broker at $mqttHost:$port")
  }

  /** Controller-specific MQTT clients: controllerState.controllerUnid -> DormakabaEPlexMqttClient */
  private val mqttClientsByControllerUnid = ConcurrentHashMap<Int, DormakabaEPlexMqttClient>()

  /**
   * Per-controller MQTT uses the controller's own address as broker host and the global client id
   * with the controller unid appended. Port and TLS come from the same global settings as the
   * shared client.
   */
  private fun startMqttForController(controllerState: ControllerState) {
    val api = controllerState.api ?: return
    val dormakabaConfig = daemonGlobals.daemonConfig.dormakabaEPlexDriverConfig
    // For per-controller connections, use the controller address as the broker host
    val mqttHost = controllerState.controllerAddress
    val mqttClientId = dormakabaConfig.mqttClientId
    if (mqttHost.isNullOrBlank() || mqttClientId.isNullOrBlank()) {
      logger.info(controllerState.logPrefix + "startMqttForController: mqtt broker host or client id not configured, skipping MQTT")
      return
    }
    val port = dormakabaConfig.mqttBrokerPort ?: 8883
    val useTls = dormakabaConfig.mqttUseSsl ?: true

    // Clean up any existing controller-specific MQTT client
    stopMqttForController(controllerState.controllerUnid!!)

    val controllerMqttClient = DormakabaEPlexMqttClient(
        api = api,
        brokerHost = mqttHost,
        brokerPort = port,
        clientId = "$mqttClientId-${controllerState.controllerUnid}",
        callback = MqttCallback(),
        useTls = useTls)
    // The previous client for this unid was already stopped above, so a reconnect never leaves two
    // clients with one id.
    controllerMqttClient.connect()
    try {
      // On failure the client is disconnected and never stored, and the exception propagates out
      // of doConnect.
      controllerMqttClient.subscribe("Gateway/#")
    } catch (e: Exception) {
      // Not stored, so disconnected here before the retry makes another.
      controllerMqttClient.disconnect()
      throw e
    }
    mqttClientsByControllerUnid[controllerState.controllerUnid] = controllerMqttClient
    logger.info(controllerState.logPrefix + "startMqttForController: connected to MQTT broker at $mqttHost:$port")
  }

  /**
   * Does nothing when the controller has no client of its own.
   */
  private fun stopMqttForController(controllerUnid: Int) {
    mqttClientsByControllerUnid.remove(controllerUnid)?.disconnect()
  }

  /**
   * Failure is only logged, so a missing version never fails a connect.
   */
  private fun logApiVersion(logPrefix: String, api: DormakabaEPlexApi) {
    try {
      logger.info(logPrefix + "ePlex API version: " + api.version)
    } catch (e: Exception) {
      logger.warn(logPrefix + "Unable to query API version: " + e)
    }
  }

  /**
   * Rebuilds the audit type value-to-name map used for event text in onMqttAudit. A type without a
   * name is stored under its value as text, so value 18 becomes "18". A failure leaves the map
   * cleared or partly filled, and the connect carries on.
   */
  private fun loadAuditTypes(controllerState: ControllerState) {
    val api = controllerState.api ?: return
    val ext = controllerState.ext ?: return
    try {
      val auditTypes = api.auditTypes
      ext.auditTypeByValue.clear()
      for (t in auditTypes) {
        ext.auditTypeByValue[t.value] = (t.name ?: t.value.toString())
      }
    } catch (e: Exception) {
      logger.warn(controllerState.logPrefix + "loadAuditTypes: " + e.javaClass + " " + e)
    }
  }

  /**
   * Makes one call for the sites, one per site for its gateways and one per gateway for its locks.
   */
  private fun refreshCache(controllerState: ControllerState) {
    val api = controllerState.api!!
    val cache = controllerState.cache!!
    val sites = api.listSites()
    // Sites are stored before any gateway call. A failure later in the loop leaves the new sites
    // alongside the old gateways and locks, because the last two are stored only after every fetch
    // succeeds.
    cache.updateSites(sites)

    // Fetch gateways for each site, and locks for each gateway
    val gateways = ArrayList<GatewayDto>()
    val locks = ArrayList<LockDto>()
    for (site in sites) {
      val siteGateways = api.getSiteGateways(site.id)
      gateways.addAll(siteGateways)
      for (gw in siteGateways) {
        locks.addAll(api.getGatewayLocks(gw.id))
      }
    }
    cache.updateGateways(gateways)
    cache.updateLocks(locks)
  }

  /**
   * Creates DB rows for cached sites, gateways and locks that have none yet, matching on
   * externalId within the controller's account. Existing rows are only reused, never updated.
   * Everything runs in one transaction.
   */
  private fun importRemoteSitesAndDevices(controllerState: ControllerState) {
    if (controllerState.removed) {
      if (logger.isDebugEnabled) logger.debug(controllerState.logPrefix + "importRemoteSitesAndDevices: controller removed, skipping")
      return
    }
    val cache = controllerState.cache ?: return

    val s = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(s)

      val integrationController = s.get(Controller::class.java, controllerState.controllerUnid)
      if (integrationController == null) {
        logger.warn(controllerState.logPrefix + "importRemoteSitesAndDevices: Controller not in database, skipping")
        // Returns without a commit; the finally block still closes the session.
        return
      }

      // A null accountRef gives a null account, and lookups then use a null account unid.
      val account = controllerState.accountRef?.let { s.get(Account::class.java, it.unid) }

      val siteByExternalId = HashMap<String, Site>()
      for (site in cache.getAllSites()) {
        val externalId = site.id.toString()
        val existing = DbFacade.findByExternalIdAndAccount(s, Site::class.java, externalId, account?.unid)
        if (existing != null) {
          siteByExternalId[externalId] = existing
          continue
        }

        // New sites are named from their remote UUID text, because the cache supplies no name
        // here.
        val newSite = Site().apply {
          devPlatform = DevPlatform.DORMAKABA_EPLEX
          name = "ePlex Site " + externalId
          this.externalId = externalId
          this.account = account
        }
        s.save(newSite)
        logger.info(controllerState.logPrefix + "importRemoteSitesAndDevices: created " + SiteRef(newSite))
        siteByExternalId[externalId] = newSite
      }

      val gatewayByExternalId = HashMap<String, Controller>()
      for (gateway in cache.getAllGateways()) {
        val externalId = gateway.id.toString()
        val existing = DbFacade.findByExternalIdAndAccount(s, Controller::class.java, externalId, account?.unid)
        val gatewayController: Controller
        if (existing != null) {
          gatewayController = existing
        } else {
          // The gateway's site is null when its siteId is missing from the cached site list.
          val site = siteByExternalId[gateway.siteId.toString()]

          gatewayController = Controller().apply {
            enabled = true
            devPlatform = DevPlatform.DORMAKABA_EPLEX
            devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_GATEWAY
            devUse = DevUse.IO_CONTROLLER_SECONDARY
            name = "ePlex Gateway " + gateway.number
            this.externalId = externalId
            // New gateways take the daemon host's default time zone.
            timeZone = DateTimeZone.getDefault().id
            controllerConfig.language = "en"
            controllerConfig.devInitiatesConnection = false
            physicalParent = integrationController
            node = integrationController.node
            this.site = site
            this.account = account
          }
          s.save(gatewayController)
          logger.info(controllerState.logPrefix + "importRemoteSitesAndDevices: created " + ControllerRef(gatewayController))
        }
        // Existing gateways are also entered in both maps. Doors under them can then be created,
        // and MQTT routing is refreshed on every sync.
        gatewayByExternalId[externalId] = gatewayController
        // Keep gateway -> controllerState mapping fresh for MQTT routing
        gatewayToControllerState[externalId] = controllerState
      }

      for (lock in cache.getAllLocks()) {
        val externalId = lock.id.toString()
        val existing = DbFacade.findByExternalIdAndAccount(s, Door::class.java, externalId, account?.unid)
        // Existing doors are left untouched, even if their gateway or site has changed remotely.
        if (existing != null) continue

        // A lock is skipped when its gateway was not imported this pass, for example a gateway
        // missing from the cached list.
        val parentGateway = gatewayByExternalId[lock.gatewayId.toString()] ?: continue
        val site = parentGateway.site
        val door = Door().apply {
          enabled = true
          devPlatform = DevPlatform.DORMAKABA_EPLEX
          devMod = DevMod.DOOR_DORMAKABA_EPLEX
          name = "ePlex Lock " + lock.number
          serialNum = lock.number.toString()
          this.externalId = externalId
          physicalParent = parentGateway
          this.site = site
          this.account = account
        }
        s.save(door)
        logger.info(controllerState.logPrefix + "importRemoteSitesAndDevices: created " + DoorRef(door))
      }

      // Sites, gateways and doors created in this pass are committed together.
      DbFacade.flushAndCommit(s)
    } finally {
      DbFacade.closeSession(logger, s)
    }
  }

  /**
   * One wrapper per MQTT callback kind. The when expressions in the two tasks are exhaustive, so
   * adding a kind requires a branch in each.
   */
  private sealed class MqttMessage {
    data class Audit(val topic: DormakabaEPlexParsedTopic, val payload: MqttAuditDto) : MqttMessage()
    data class GatewayStatus(val topic: DormakabaEPlexParsedTopic, val payload: MqttGatewayStatusDto) : MqttMessage()
    data class RouterStatus(val topic: DormakabaEPlexParsedTopic, val payload: MqttRouterStatusDto) : MqttMessage()
    data class LockStatus(val topic: DormakabaEPlexParsedTopic, val payload: MqttLockStatusDto) : MqttMessage()
    data class TransferStatus(val topic: DormakabaEPlexParsedTopic, val payload: MqttTransferStatusDto) : MqttMessage()
  }

  /** Routes an MQTT message to the correct ControllerState based on gateway ID. */
  private inner class MqttRoutingTask(private val message: MqttMessage) : Runnable {
    /**
     * Resolves the owning controller state for a message and queues a MqttMessageTask under that
     * controller's unid.
     */
    override fun run() {
      val topic = when (message) {
        is MqttMessage.Audit -> message.topic
        is MqttMessage.GatewayStatus -> message.topic
        is MqttMessage.RouterStatus -> message.topic
        is MqttMessage.LockStatus -> message.topic
        is MqttMessage.TransferStatus -> message.topic
      }
      val gatewayId = topic.gatewayId

      // Try in-memory map first
      var controllerState = gatewayToControllerState[gatewayId]
      // The fast path uses the routes set during import or by an earlier database lookup.
      if (controllerState != null) {
        executor.submit(controllerState.controllerUnid, controllerState.logPrefix,
            MqttMessageTask(controllerState.controllerUnid!!, message))
        return
      }

      // Try database lookup: gateway externalId -> Controller -> Controller (integration)
      val session = dbFacade.openSessionNoCache()
      try {
        // The gateway is found by externalId alone, without the account filter used during import.
        val gateway = DbFacade.findByExternalId(session, Controller::class.java, gatewayId)
        if (gateway == null) {
          logger.info("MqttRoutingTask: gateway not found for externalId=" + gatewayId)
          return
        }
        // The gateway's physical parent must be an integration Controller. import sets this parent
        // when it creates the gateway.
        val integrationController = ObjectModel.proxySafeCast(gateway.physicalParent, Controller::class.java)
        if (integrationController == null) {
          logger.info("MqttRoutingTask: integration controller not found for gateway externalId=" + gatewayId)
          return
        }
        controllerState = findControllerStateByUnid(integrationController.unid!!)
        if (controllerState == null) {
          logger.info("MqttRoutingTask: no controllerState for integration " + integrationController.unid)
          return
        }
        // Cache for future messages
        gatewayToControllerState[gatewayId!!] = controllerState
        executor.submit(controllerState.controllerUnid, controllerState.logPrefix,
            MqttMessageTask(controllerState.controllerUnid!!, message))
      } finally {
        dbFacade.closeSession(session)
      }
    }
  }

  /**
   * Runs the handler for one message on the controller's executor slot.
   */
  private inner class MqttMessageTask(private val controllerUnid: Int, private val message: MqttMessage) : Runnable {
    override fun run() {
      // The state is looked up again by unid at run time, so messages queued before a controller
      // was removed are dropped.
      val controllerState = findControllerStateByUnid(controllerUnid) ?: return
      when (message) {
        is MqttMessage.Audit -> onMqttAudit(controllerState, message.topic, message.payload)
        is MqttMessage.GatewayStatus -> onMqttGatewayStatus(controllerState, message.topic, message.payload)
        is MqttMessage.RouterStatus -> onMqttRouterStatus(controllerState, message.topic, message.payload)
        is MqttMessage.LockStatus -> onMqttLockStatus(controllerState, message.topic, message.payload)
        is MqttMessage.TransferStatus -> onMqttTransferStatus(controllerState, message.topic, message.payload)
      }
    }
  }

  /**
   * Each callback only wraps the payload and queues a routing task with a null key, so no database
   * work happens on the MQTT client's callback thread.
   */
  private inner class MqttCallback : DormakabaEPlexMqttClientCallback {
    override fun onAudit(topic: DormakabaEPlexParsedTopic, payload: MqttAuditDto) {
      executor.submit(null, MqttRoutingTask(MqttMessage.Audit(topic, payload)))
    }

    override fun onGatewayStatus(topic: DormakabaEPlexParsedTopic, payload: MqttGatewayStatusDto) {
      executor.submit(null, MqttRoutingTask(MqttMessage.GatewayStatus(topic, payload)))
    }

    override fun onRouterStatus(topic: DormakabaEPlexParsedTopic, payload: MqttRouterStatusDto) {
      executor.submit(null, MqttRoutingTask(MqttMessage.RouterStatus(topic, payload)))
    }

    override fun onLockStatus(topic: DormakabaEPlexParsedTopic, payload: MqttLockStatusDto) {
      executor.submit(null, MqttRoutingTask(MqttMessage.LockStatus(topic, payload)))
    }

    override fun onTransferStatus(topic: DormakabaEPlexParsedTopic, payload: MqttTransferStatusDto) {
      executor.submit(null, MqttRoutingTask(MqttMessage.TransferStatus(topic, payload)))
    }
  }

  /**
   * The payload id takes precedence over the gatewayId from the topic.
   */
  private fun onMqttGatewayStatus(controllerState: ControllerState, topic: DormakabaEPlexParsedTopic, payload: MqttGatewayStatusDto) {
    val gatewayExternalId = payload.id ?: topic.gatewayId
    if (gatewayExternalId.isNullOrBlank()) {
      logger.info(controllerState.logPrefix + "onMqttGatewayStatus: missing gatewayId")
      return
    }
    // Any gateway status marks the gateway Controller online and idle; the payload is read only
    // for its id.
    updateControllerStateFromGatewayStatus(controllerState.logPrefix, gatewayExternalId)
  }

  /**
   * Routers are only logged; no device is updated.
   */
  private fun onMqttRouterStatus(controllerState: ControllerState, topic: DormakabaEPlexParsedTopic, payload: MqttRouterStatusDto) {
    // Routers are not represented as z9 devices; this driver intentionally ignores router state.
    val routerId = payload.id ?: topic.routerId
    if (routerId.isNullOrBlank()) {
      logger.info(controllerState.logPrefix + "onMqttRouterStatus: missing routerId")
      return
    }
    logger.info(controllerState.logPrefix + "onMqttRouterStatus: routerId=" + routerId + " (no Z9 router device to update)")
  }

  /**
   * The payload id takes precedence over the lockId from the topic.
   */
  private fun onMqttLockStatus(controllerState: ControllerState, topic: DormakabaEPlexParsedTopic, payload: MqttLockStatusDto) {
    val lockExternalId = payload.id ?: topic.lockId
    if (lockExternalId.isNullOrBlank()) {
      logger.info(controllerState.logPrefix + "onMqttLockStatus: missing lockId")
      return
    }
    updateDoorStateFromLockStatus(controllerState.logPrefix, lockExternalId, payload)
  }

  /**
   * A message without percentDone is ignored. A lock id on the topic wins over a router id, and a
   * router id wins over a gateway id.
   */
  private fun onMqttTransferStatus(controllerState: ControllerState, topic: DormakabaEPlexParsedTopic, payload: MqttTransferStatusDto) {
    val percentDone = payload.percentDone ?: return
    // 100 or more means idle and anything lower means syncing. For example, 40 gives SYNC and 100
    // gives IDLE.
    val activity = if (percentDone >= 100) CommActivityState.IDLE else CommActivityState.SYNC
    if (!topic.lockId.isNullOrBlank()) {
      updateDoorCommActivityState(controllerState.logPrefix, topic.lockId!!, activity)
    } else if (!topic.routerId.isNullOrBlank()) {
      // Routers are not represented as z9 devices; ignore.
      logger.info(controllerState.logPrefix + "onMqttTransferStatus: routerId=" + topic.routerId + " (no Z9 router device to update)")
    } else if (!topic.gatewayId.isNullOrBlank()) {
      updateControllerCommActivityState(controllerState.logPrefix, topic.gatewayId!!, activity)
    }
  }

  /**
   * Looks up the gateway by externalId in its own session and commits the state change. Unknown
   * gateways are only logged.
   */
  private fun updateControllerStateFromGatewayStatus(logPrefix: String, externalId: String) {
    val session = dbFacade.openSessionNoCache()
    try {
      val controller = DbFacade.findByExternalId(session, Controller::class.java, externalId)
      if (controller == null) {
        logger.info(logPrefix + "updateControllerStateFromGatewayStatus: controller not found for externalId=" + externalId)
        return
      }
      dbFacade.changeDevAspectState(
          logPrefix,
          session,
          controller,
          CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
          CommActivityStateDelta(CommActivityState.IDLE))
      DbFacade.flushAndCommit(session)
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  /**
   * Every lock status marks the door online and idle. Battery, door mode and external state deltas
   * are added only when the payload carries them. All deltas are applied in one
   * changeDevAspectState call and one commit.
   */
  private fun updateDoorStateFromLockStatus(logPrefix: String, externalId: String, payload: MqttLockStatusDto) {
    val session = dbFacade.openSessionNoCache()
    try {
      val door = DbFacade.findByExternalId(session, Door::class.java, externalId)
      if (door == null) {
        logger.info(logPrefix + "updateDoorStateFromLockStatus: door not found for externalId=" + externalId)
        return
      }
      val deltas = mutableListOf<DevAspectStateDelta>(
          CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.DOOR_ONLINE)),
          CommActivityStateDelta(CommActivityState.IDLE))
      val batteryState = mapBatteryState(payload)
      if (batteryState != null) {
        // The battery event code is derived from the mapped state by
        // DbFacade.batteryStateToEvtCode.
        deltas.add(BatteryStateDelta(batteryState, EvtBuilder(DbFacade.batteryStateToEvtCode(batteryState))))
      }
      mapDoorModeType(payload)?.let { deltas.add(DoorModeDelta(it)) }
      buildLockExternalState(payload)?.let { deltas.add(ExternalStateDelta(it)) }
      dbFacade.changeDevAspectState(logPrefix, session, door, *deltas.toTypedArray())
      DbFacade.flushAndCommit(session)
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  /**
   * Sets only the activity aspect and leaves comm state unchanged.
   */
  private fun updateControllerCommActivityState(logPrefix: String, externalId: String, activity: CommActivityState) {
    val session = dbFacade.openSessionNoCache()
    try {
      val controller = DbFacade.findByExternalId(session, Controller::class.java, externalId)
      if (controller == null) {
        logger.info(logPrefix + "updateControllerCommActivityState: controller not found for externalId=" + externalId)
        return
      }
      dbFacade.changeDevAspectState(logPrefix, session, controller, CommActivityStateDelta(activity))
      DbFacade.flushAndCommit(session)
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  /**
   * Door counterpart of updateControllerCommActivityState, driven by transfer progress on a lock
   * topic.
   */
  private fun updateDoorCommActivityState(logPrefix: String, externalId: String, activity: CommActivityState) {
    val session = dbFacade.openSessionNoCache()
    try {
      val door = DbFacade.findByExternalId(session, Door::class.java, externalId)
      if (door == null) {
        logger.info(logPrefix + "updateDoorCommActivityState: door not found for externalId=" + externalId)
        return
      }
      dbFacade.changeDevAspectState(logPrefix, session, door, CommActivityStateDelta(activity))
      DbFacade.flushAndCommit(session)
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  /**
   * A null status or V0 yields no battery delta, so the door's battery state keeps its previous
   * value.
   */
  private fun mapBatteryState(payload: MqttLockStatusDto): BatteryState? {
    return when (payload.batteryStatus) {
      null, BatteryStatus.V0 -> null
      BatteryStatus.V1 -> BatteryState.BATTERY_OK
      BatteryStatus.V2 -> BatteryState.BATTERY_LOW
      BatteryStatus.V3 -> BatteryState.BATTERY_FAIL
    }
  }

  /**
   * The first flag that is true wins, so order sets priority: emergency lockdown, then emergency
   * passage, individual lockdown, lockout, then the passage flags. For example, emergencyPassage
   * and lockoutState both true give EMERGENCY_STATIC_STATE_UNLOCKED. With no flag set, no mode
   * delta is sent.
   */
  private fun mapDoorModeType(payload: MqttLockStatusDto): DoorModeType? {
    return when {
      payload.emergencyLockdown == true -> DoorModeType.EMERGENCY_STATIC_STATE_LOCKED
      payload.emergencyPassage == true -> DoorModeType.EMERGENCY_STATIC_STATE_UNLOCKED
      payload.individualLockdown == true -> DoorModeType.EMERGENCY_STATIC_STATE_LOCKED
      payload.lockoutState == true -> DoorModeType.STATIC_STATE_LOCKED
      payload.individualPassage == true -> DoorModeType.STATIC_STATE_UNLOCKED
      payload.unlockedPassageModeDeadboltUnlock == true -> DoorModeType.STATIC_STATE_UNLOCKED
      payload.unlockedPassageModeLockOpen == true -> DoorModeType.STATIC_STATE_UNLOCKED
      payload.unlockedPassageModeAccessSchedule == true -> DoorModeType.STATIC_STATE_UNLOCKED
      payload.unlockedManualPassageMode == true -> DoorModeType.STATIC_STATE_UNLOCKED
      payload.unlockedRemotePassageMode == true -> DoorModeType.STATIC_STATE_UNLOCKED
      payload.unlockedPassageModeAccessFManager == true -> DoorModeType.STATIC_STATE_UNLOCKED
      else -> null
    }
  }

  /**
   * Joins the present parts with semicolons. Voltage 3.1 and lock function V1 give
   * "voltage=3.1;lockFunction=ResidenceLock". A blank voltage and an unknown function give null,
   * so no external state delta is sent.
   */
  private fun buildLockExternalState(payload: MqttLockStatusDto): String? {
    val parts = ArrayList<String>()
    payload.voltage?.takeIf { it.isNotBlank() }?.let { parts.add("voltage=" + it) }
    mapLockFunctionName(payload.lockFunction)?.let { parts.add("lockFunction=" + it) }
    if (parts.isEmpty()) return null
    return parts.joinToString(";")
  }

  /**
   * Other or null lock functions produce no part.
   */
  private fun mapLockFunctionName(lockFunction: LockFunction?): String? {
    return when (lockFunction) {
      LockFunction.V0 -> "EntryLock"
      LockFunction.V1 -> "ResidenceLock"
      LockFunction.V2 -> "PrivacyLock"
      else -> null
    }
  }

  /**
   * Maps an ePlex audit type value to the event code recorded for the door. Values with no
   * constant, such as 57 or 110, and null fall to EXTERNAL. onMqttAudit may still upgrade EXTERNAL
   * to grant or deny from the payload.
   */
  private fun auditTypeToEvtCode(auditType: Int?): EvtCode {
    // Anything unmapped (including null) is EXTERNAL.
    return when (auditType) {
      AUDIT_REMOTE_UNLOCK -> EvtCode.MOMENTARY_UNLOCK
      AUDIT_TIMED_UNLOCK -> EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
      // All three successful open types become access granted; onMqttAudit adds the PIN and card
      // modifiers.
      AUDIT_OPEN_PIN_ONLY, AUDIT_OPEN_CREDENTIAL_ONLY, AUDIT_OPEN_PIN_AND_CREDENTIAL -> EvtCode.DOOR_ACCESS_GRANTED
      AUDIT_WIRELESS_REMOTE_UNLOCK -> EvtCode.MOMENTARY_UNLOCK
      AUDIT_OPENED_FROM_INSIDE -> EvtCode.EXIT_REQUESTED
      // These denial types also receive a specific sub-code in onMqttAudit.
      AUDIT_FAILED_ATTEMPT_PENALTY, AUDIT_INVALID_PIN, AUDIT_INVALID_CREDENTIAL, AUDIT_ACCESS_OUT_OF_SCHEDULE,
          AUDIT_ACCESS_BLOCKED_BY_LOCKDOWN -> EvtCode.DOOR_ACCESS_DENIED
      AUDIT_BATTERY_CONNECTED -> EvtCode.BATTERY_OK
      AUDIT_START_LOW_BATTERY_WARNING -> EvtCode.BATTERY_LOW
      AUDIT_LOW_VOLTAGE_SHUTDOWN -> EvtCode.BATTERY_FAIL
      AUDIT_CLOCK_POWER_FAILURE, AUDIT_CREDENTIAL_DEVICE_ERROR, AUDIT_CLOCK_DEVICE_ERROR, AUDIT_DST_START,
          AUDIT_DST_END, AUDIT_SET_TAMPER_LIMIT, AUDIT_SET_TAMPER_PENALTY -> EvtCode.EXTERNAL
      AUDIT_KEY_OVERRIDE_DETECTED -> EvtCode.KEY_OVERRIDE
      AUDIT_LATCH_HOLDBACK_WITH_KEY_OVERRIDE, AUDIT_LATCH_HOLDBACK_END_WITH_KEY_OVERRIDE,
          AUDIT_SWINGBOLT_MOVEMENT_WITH_KEY_OVERRIDE,
          AUDIT_LATCH_HOLDBACK_ENGAGED_DISENGAGED_TIMEOUT -> EvtCode.EXTERNAL
      // Latch holdback engaged and disengaged report door unlocked and locked, while holdback
      // enabled and disabled report mode changes.
      AUDIT_LATCH_HOLDBACK_ENGAGED -> EvtCode.DOOR_UNLOCKED
      AUDIT_LATCH_HOLDBACK_DISENGAGED -> EvtCode.DOOR_LOCKED
      AUDIT_SWINGBOLT_ENGAGED_RETRACT_TIMEOUT, AUDIT_SWINGBOLT_ENGAGED_RETRACT -> EvtCode.EXTERNAL
      AUDIT_LATCH_HOLDBACK_ENABLED -> EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
      AUDIT_LATCH_HOLDBACK_DISABLED -> EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
      AUDIT_ZAC_ENTERED, AUDIT_ZAC_ACCEPTED, AUDIT_ZAC_REJECTED -> EvtCode.EXTERNAL
      AUDIT_DOOR_AJAR -> EvtCode.DOOR_HELD
      AUDIT_DOOR_FORCED -> EvtCode.DOOR_FORCED
      AUDIT_DOOR_SECURE -> EvtCode.DOOR_NOT_FORCED
      AUDIT_DEADBOLT_PROJECTED -> EvtCode.DEADBOLT_ACTIVE
      AUDIT_DEADBOLT_REMOVED -> EvtCode.DEADBOLT_INACTIVE
      AUDIT_UNLOCK_ENABLED -> EvtCode.DOOR_UNLOCKED
      AUDIT_UNLOCK_DISABLED, AUDIT_LOCKED_BY_USER -> EvtCode.DOOR_LOCKED
      AUDIT_PRIVACY_ENABLED -> EvtCode.DOOR_LOCAL_PRIVACY
      AUDIT_PRIVACY_DISABLED -> EvtCode.DOOR_LOCAL_NOT_PRIVACY
      AUDIT_AUTOMATIC_PASSAGE_MODE_START, AUDIT_MANUALLY_ENABLE_PASSAGE, AUDIT_PRIVILEGED_USER_PASSAGE_MODE,
          AUDIT_WIRELESS_LOCKDOWN_PASSAGE, AUDIT_WIRELESS_INDIVIDUAL_PASSAGE, AUDIT_KEYPAD_LOCKDOWN_PASSAGE,
          AUDIT_PASSAGE_ENABLED_BY_THUMBTURN -> EvtCode.DOOR_MODE_STATIC_STATE_UNLOCKED
      AUDIT_AUTOMATIC_PASSAGE_MODE_END, AUDIT_DISABLE_PASSAGE_MODE,
          AUDIT_PASSAGE_DISABLED_BY_THUMBTURN -> EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
      AUDIT_ENABLE_LOCKOUT_MODE, AUDIT_ENABLE_RESIDENT_LOCKOUT_MODE -> EvtCode.DOOR_MODE_STATIC_STATE_LOCKED
      AUDIT_WIRELESS_LOCKDOWN, AUDIT_WIRELESS_INDIVIDUAL_LOCKDOWN,
          AUDIT_KEYPAD_LOCKDOWN -> EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED
      AUDIT_DISABLE_LOCKOUT_MODE, AUDIT_WIRELESS_CANCEL_LOCKDOWN, AUDIT_WIRELESS_CANCEL_INDIVIDUAL,
          AUDIT_KEYPAD_LOCKDOWN_CANCEL, AUDIT_DISABLE_RESIDENT_LOCKOUT_MODE -> EvtCode.DOOR_LOCAL_ACCESS_CONTROLLED
      AUDIT_HOLIDAY_START -> EvtCode.HOL_ACTIVE
      AUDIT_HOLIDAY_END -> EvtCode.HOL_INACTIVE
      AUDIT_START_MANUAL_PROGRAMMING, AUDIT_END_MANUAL_PROGRAMMING, AUDIT_START_COMMUNICATIONS,
          AUDIT_END_COMMUNICATIONS, AUDIT_AUDITS_DOWNLOADED, AUDIT_SET_DATE, AUDIT_SET_TIME, AUDIT_ENABLE_ACCESS_USER,
          AUDIT_DISABLE_ACCESS_USER, AUDIT_ENABLE_MUNIT_USER, AUDIT_DISABLE_MUNIT_USER, AUDIT_ENABLE_SERVICE_USER,
          AUDIT_DISABLE_SERVICE_USER, AUDIT_ENABLE_GUEST, AUDIT_DISABLE_GUEST, AUDIT_ENABLE_ALL_USERS,
          AUDIT_DISABLE_ALL_USERS, AUDIT_DELETE_ALL_USERS -> EvtCode.EXTERNAL
      AUDIT_SET_UNLOCK_TIME, AUDIT_RESET_DEFAULTS, AUDIT_MANUAL_DIAGNOSTIC, AUDIT_SET_PASSAGE_MODE_DURATION,
          AUDIT_MASTER_PIN_CHANGED, AUDIT_ENABLE_MANAGER, AUDIT_DISABLE_MANAGER, AUDIT_THUMBTURN_PRESENT,
          AUDIT_THUMBTURN_NOT_PRESENT, AUDIT_LOCK_FUNCTION_ENTRY_LOCK, AUDIT_LOCK_FUNCTION_FRONT_DOOR_LOCK,
          AUDIT_LOCK_FUNCTION_RESIDENCE, AUDIT_LOCK_FUNCTION_PRIVACY -> EvtCode.EXTERNAL
      AUDIT_LOCK_FUNCTION_LATCH_HOLDBACK, AUDIT_LOCK_FUNCTION_SWINGBOLT, AUDIT_BOOTLOADER_ENTRY -> EvtCode.EXTERNAL
      AUDIT_HARD_RESET -> EvtCode.LOCK_STARTUP
      AUDIT_RF_BOARD_DETECTED, AUDIT_RF_BOARD_NOT_DETECTED -> EvtCode.EXTERNAL
      AUDIT_CONNECTED_TO_NETWORK -> EvtCode.DOOR_ONLINE
      AUDIT_PROGRAMMING, AUDIT_REPROGRAMMING, AUDIT_WIRELESS_DIAGNOSTICS, AUDIT_CLOCK_UPDATED, AUDIT_STATUS,
          AUDIT_AUDIT, AUDIT_REMOTE_COMMAND_FAILED -> EvtCode.EXTERNAL
      AUDIT_WIRELESS_PROGRAMMING_DONE -> EvtCode.SOFTWARE_UPDATE
      AUDIT_WIRELESS_PROGRAMMING_FAILED -> EvtCode.SOFTWARE_UPDATE_FAILED
      AUDIT_AUDIT_USER_HAS_NO_CREDENTIAL, AUDIT_LOCKDOWN_NOT_SUPPORTED, AUDIT_FILE_OPEN_FAIL, AUDIT_FILE_CLOSE_FAIL,
          AUDIT_FILE_HEADER_WRITE_FAIL, AUDIT_FILE_RECORD_WRITE_FAIL, AUDIT_FILE_ADD_USER_FAIL,
          AUDIT_FILE_DELETE_USER_FAIL, AUDIT_UNKNOWN_COMMAND, AUDIT_INVALID_LRC -> EvtCode.EXTERNAL
      AUDIT_TEMP_CREDENTIAL_CANCELLED, AUDIT_TEMP_CREDENTIAL_CANCEL_FAIL, AUDIT_AUDIT_NUMBER_UPDATED -> EvtCode.EXTERNAL
      else -> EvtCode.EXTERNAL
    }
  }

  /**
   * Turns one audit message into a door event. It resolves the door by lock id, picks an event
   * code and sub-code, attaches the raw audit type and its name, credential modifiers, the
   * matching Cred when resolvable and the hardware timestamp, then saves and commits in one
   * session.
   */
  private fun onMqttAudit(controllerState: ControllerState, topic: DormakabaEPlexParsedTopic, payload: MqttAuditDto) {
    // The topic lock id takes precedence over the payload's lockId.
    val lockExternalId = topic.lockId ?: payload.lockId
    if (lockExternalId == null) {
      logger.info(controllerState.logPrefix + "onMqttAudit: missing lockId")
      return
    }
    val session = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(session)
      val door = DbFacade.findByExternalId(session, Door::class.java, lockExternalId)
      if (door == null) {
        logger.info(controllerState.logPrefix + "onMqttAudit: door not found for lockId=" + lockExternalId)
        // Audits for locks without a Door row are dropped, and nothing is committed.
        return
      }
      val auditType = payload.event
      // Only EXTERNAL results are refined. An invalidCredential flag turns them into a denial, and
      // otherwise a credentialId turns them into a grant. For example, an AUDIT_AUDIT event
      // carrying a credentialId is recorded as DOOR_ACCESS_GRANTED.
      val evtCode = auditTypeToEvtCode(auditType).let { base ->
        if (base != EvtCode.EXTERNAL) return@let base
        if (payload.invalidCredential == true) EvtCode.DOOR_ACCESS_DENIED
        else if (payload.credentialId != null) EvtCode.DOOR_ACCESS_GRANTED
        else EvtCode.EXTERNAL
      }
      // Access-denied reasons get a specific sub-code; mode-change audits get EXTERNAL so the
      // audit type name is carried as sub-code text below.
      val evtSubCode: EvtSubCode? = when (auditType) {
        AUDIT_FAILED_ATTEMPT_PENALTY -> EvtSubCode.ACCESS_DENIED_TOO_MANY_CONSECUTIVE_ACCESS_DENIEDS
        AUDIT_INVALID_PIN -> EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN
        AUDIT_INVALID_CREDENTIAL -> EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM
        AUDIT_ACCESS_OUT_OF_SCHEDULE -> EvtSubCode.ACCESS_DENIED_OUTSIDE_SCHED
        AUDIT_ACCESS_BLOCKED_BY_LOCKDOWN -> EvtSubCode.ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED
        AUDIT_AUTOMATIC_PASSAGE_MODE_START -> EvtSubCode.EXTERNAL
        AUDIT_MANUALLY_ENABLE_PASSAGE -> EvtSubCode.EXTERNAL
        AUDIT_PRIVILEGED_USER_PASSAGE_MODE -> EvtSubCode.EXTERNAL
        AUDIT_WIRELESS_LOCKDOWN_PASSAGE -> EvtSubCode.EXTERNAL
        AUDIT_WIRELESS_INDIVIDUAL_PASSAGE -> EvtSubCode.EXTERNAL
        AUDIT_KEYPAD_LOCKDOWN_PASSAGE -> EvtSubCode.EXTERNAL
        AUDIT_PASSAGE_ENABLED_BY_THUMBTURN -> EvtSubCode.EXTERNAL
        AUDIT_AUTOMATIC_PASSAGE_MODE_END -> EvtSubCode.EXTERNAL
        AUDIT_DISABLE_PASSAGE_MODE -> EvtSubCode.EXTERNAL
        AUDIT_PASSAGE_DISABLED_BY_THUMBTURN -> EvtSubCode.EXTERNAL
        AUDIT_ENABLE_LOCKOUT_MODE -> EvtSubCode.EXTERNAL
        AUDIT_ENABLE_RESIDENT_LOCKOUT_MODE -> EvtSubCode.EXTERNAL
        AUDIT_WIRELESS_LOCKDOWN -> EvtSubCode.EXTERNAL
        AUDIT_WIRELESS_INDIVIDUAL_LOCKDOWN -> EvtSubCode.EXTERNAL
        AUDIT_KEYPAD_LOCKDOWN -> EvtSubCode.EXTERNAL
        AUDIT_DISABLE_LOCKOUT_MODE -> EvtSubCode.EXTERNAL
        AUDIT_WIRELESS_CANCEL_LOCKDOWN -> EvtSubCode.EXTERNAL
        AUDIT_WIRELESS_CANCEL_INDIVIDUAL -> EvtSubCode.EXTERNAL
        AUDIT_KEYPAD_LOCKDOWN_CANCEL -> EvtSubCode.EXTERNAL
        AUDIT_DISABLE_RESIDENT_LOCKOUT_MODE -> EvtSubCode.EXTERNAL
        AUDIT_LOCKED_BY_USER -> EvtSubCode.EXTERNAL
        // A sub-code of EXTERNAL also makes the audit type name go into the external sub-code text
        // below. AUDIT_LOCKED_BY_USER keeps DOOR_LOCKED as its code while gaining that text.
        AUDIT_LATCH_HOLDBACK_ENABLED, AUDIT_LATCH_HOLDBACK_DISABLED -> EvtSubCode.EXTERNAL
        else -> null
      }
      val eb = if (evtSubCode != null) EvtBuilder(evtCode, evtSubCode).dev(door) else EvtBuilder(evtCode).dev(door)
      // Preserve the raw audit type id and name on the event
      if (auditType != null) {
        eb.externalEvtCodeId(auditType.toString())
        // A name appears only when loadAuditTypes returned this value. Otherwise the event carries
        // just the numeric id text.
        controllerState.ext?.auditTypeByValue?.get(auditType)?.let {
          eb.externalEvtCodeText(it)
          if (evtSubCode == EvtSubCode.EXTERNAL) eb.externalSubCodeText(it)
        }
      }
      // USED_PIN / USED_CARD modifiers record which credential types opened the lock
      if (auditType == AUDIT_OPEN_PIN_ONLY) eb.evtModifier(EvtModifier.USED_PIN)
      else if (auditType == AUDIT_OPEN_CREDENTIAL_ONLY) eb.evtModifier(EvtModifier.USED_CARD)
      else if (auditType == AUDIT_OPEN_PIN_AND_CREDENTIAL) {
        // A PIN-and-credential open records both modifiers.
        eb.evtModifier(EvtModifier.USED_CARD)
        eb.evtModifier(EvtModifier.USED_PIN)
      }
      // The audit's credentialId is resolved to a Cred via doorState.ext.credIdToCredUnid.
      // Only attach if the cred belongs to the same account as the door.
      val credIdRaw = payload.credentialId
      if (credIdRaw != null) {
        // Credential ids resolve only through the door driver's in-memory map for this door.
        // Without a door state or a matching entry, no Cred is attached.
        val doorState = doorDriver.findDoorStateByUnid(door.unid!!)
        val credIdToCredUnid = doorState?.ext?.credIdToCredUnid
        val resolvedCredUnid = credIdToCredUnid?.get(credIdRaw)
        if (doorState == null) {
          logger.debug(controllerState.logPrefix + "onMqttAudit: no door state for doorUnid=" + door.unid + ", cannot resolve credId=" + credIdRaw)
        } else if (resolvedCredUnid != null) {
          val cred = session.get(Cred::class.java, resolvedCredUnid)
          // Account unids are compared directly, so a cred and a door that both have no account
          // also count as the same account.
          if (cred != null && cred.account?.unid == door.account?.unid) {
            eb.credAndCredHolder(cred)
          } else if (cred == null) {
            logger.debug(controllerState.logPrefix + "onMqttAudit: cred not found for credUnid=" + resolvedCredUnid + " (credId=" + credIdRaw + ")")
          } else {
            logger.debug(controllerState.logPrefix + "onMqttAudit: cred account mismatch for credUnid=" + resolvedCredUnid)
          }
        }
      }
      val timeStamp = payload.timeStamp
      // A missing or unparsable timestamp leaves the builder's own time. A parse failure is only
      // logged, and the event is still saved.
      if (!timeStamp.isNullOrBlank()) {
        try {
          eb.hwAnddbDateTime(DateTime(Dates.parseIsoDateTime(timeStamp)))
        } catch (e: Exception) {
          logger.info(controllerState.logPrefix + "onMqttAudit: unable to parse timestamp $timeStamp: $e")
        }
      }
      // The event goes through saveEvtIfNotDuplicate, so a redelivered audit is checked by the
      // facade before it is stored.
      dbFacade.saveEvtIfNotDuplicate(controllerState.logPrefix, session, eb)
      DbFacade.flushAndCommit(session)
    } finally {
      DbFacade.closeSession(logger, session)
    }
  }

  /**
   * ePlex door modes.
   *
   * - Reset to default -> lockCancelLockdown
   * - Emergency unlocked -> lockEmergencyPassage
   * - Emergency locked -> lockLockdown
   * - Locked -> lockCancelLockdown, then lockLock
   * - Unlocked -> lockCancelLockdown, then lockUnlock
   * - Anything else, or when the lock or API can't be resolved, delegates to the base implementation.
   */
  override fun doorModeChange(sessionHolder: SessionHolder, dev: Dev, params: DoorModeDevActionParams) {
    // Only handle Door devices
    if (dev.devType != DevType.DOOR) {
      // Non-door devices and every case this driver cannot resolve go to the base implementation
      // unchanged.
      super.doorModeChange(sessionHolder, dev, params)
      return
    }

    val door = dev as? Door
    if (door == null) {
      logger.warn("doorModeChange: dev is not a Door: " + dev.name)
      super.doorModeChange(sessionHolder, dev, params)
      return
    }

    // The lock id and API come from the door driver's state, not from this driver's controller
    // states.
    val doorState = doorDriver.findDoorStateByUnid(door.unid!!)
    if (doorState == null) {
      logger.warn("doorModeChange: no door state for door: " + door.name)
      super.doorModeChange(sessionHolder, dev, params)
      return
    }

    val lockId = doorState.ext.lockId
    if (lockId == null) {
      logger.warn(doorState.logPrefix + "doorModeChange: no lockId for door")
      super.doorModeChange(sessionHolder, dev, params)
      return
    }

    val api = doorState.api
    if (api == null) {
      logger.warn(doorState.logPrefix + "doorModeChange: no API available")
      super.doorModeChange(sessionHolder, dev, params)
      return
    }

    // Reset to default cancels any lockdown
    if (params.isResetToDefault()) {
      logger.info(doorState.logPrefix + "doorModeChange: reset to default - calling lockCancelLockdown")
      try {
        // Failures are logged and rethrown, so the caller sees that the command failed.
        val result = api.lockCancelLockdown(lockId, CommandBaseDto(1))
        logger.info(doorState.logPrefix + "doorModeChange: lockCancelLockdown result: status=" + result.status + ", errorCode=" + result.errorCode)
      } catch (e: Exception) {
        logger.error(doorState.logPrefix + "doorModeChange: lockCancelLockdown failed: " + e, e)
        throw e
      }
      return
    }

    // Try to map door mode to an API call
    val doorMode = params.doorMode ?: return
    // A null doorMode returns without any call, the base implementation included.
    val staticState = doorMode.staticState
    // A null emergency flag counts as non-emergency.
    val isEmergency = doorMode.emergency == true

    if (staticState == DoorModeStaticState.UNLOCKED && isEmergency) {
      logger.info(doorState.logPrefix + "doorModeChange: emergency unlocked - calling lockEmergencyPassage")
      try {
        val result = api.lockEmergencyPassage(lockId, CommandBaseDto(1))
        logger.info(doorState.logPrefix + "doorModeChange: lockEmergencyPassage result: status=" + result.status + ", errorCode=" + result.errorCode)
      } catch (e: Exception) {
        logger.error(doorState.logPrefix + "doorModeChange: lockEmergencyPassage failed: " + e, e)
        throw e
      }
    } else if (staticState == DoorModeStaticState.LOCKED && isEmergency) {
      logger.info(doorState.logPrefix + "doorModeChange: emergency locked - calling lockLockdown")
      try {
        val result = api.lockLockdown(lockId, CommandBaseDto(1))
        logger.info(doorState.logPrefix + "doorModeChange: lockLockdown result: status=" + result.status + ", errorCode=" + result.errorCode)
      } catch (e: Exception) {
        logger.error(doorState.logPrefix + "doorModeChange: lockLockdown failed: " + e, e)
        throw e
      }
    } else if (staticState == DoorModeStaticState.LOCKED && !isEmergency) {
      // Both calls share one catch, so when lockCancelLockdown fails, lockLock is never sent and
      // the error is logged under the lockLock message.
      logger.info(doorState.logPrefix + "doorModeChange: static state locked - calling lockCancelLockdown then lockLock")
      try {
        // First cancel any existing lockdown
        api.lockCancelLockdown(lockId, CommandBaseDto(1))
        // Then lock normally
        val result = api.lockLock(lockId, CommandBaseDto(2))
        logger.info(doorState.logPrefix + "doorModeChange: lockLock result: status=" + result.status + ", errorCode=" + result.errorCode)
      } catch (e: Exception) {
        logger.error(doorState.logPrefix + "doorModeChange: lockLock failed: " + e, e)
        throw e
      }
    } else if (staticState == DoorModeStaticState.UNLOCKED && !isEmergency) {
      // Same sequence as the locked case: a failure in lockCancelLockdown prevents lockUnlock, and
      // the error is rethrown.
      logger.info(doorState.logPrefix + "doorModeChange: static state unlocked - calling lockCancelLockdown then lockUnlock")
      try {
        // First cancel any existing lockdown
        api.lockCancelLockdown(lockId, CommandBaseDto(1))
        // Then unlock normally
        val result = api.lockUnlock(lockId, CommandBaseDto(2))
        logger.info(doorState.logPrefix + "doorModeChange: lockUnlock result: status=" + result.status + ", errorCode=" + result.errorCode)
      } catch (e: Exception) {
        logger.error(doorState.logPrefix + "doorModeChange: lockUnlock failed: " + e, e)
        throw e
      }
    } else {
      // Other combinations fall back to the base implementation
      logger.debug(doorState.logPrefix + "doorModeChange: non-emergency mode " + staticState + ", using base implementation")
      // Reached when the static state is neither LOCKED nor UNLOCKED.
      super.doorModeChange(sessionHolder, dev, params)
    }
  }

  companion object {
    /**
     * Driver name handed to the base constructor.
     */
    const val NAME = "Dormakaba ePlex Driver"

    /** Interval (seconds) to wait before retrying a failed shared API connection */
    private const val API_RETRY_INTERVAL_SECONDS = 30

    /** How often to re-check gateway local time (see syncGatewayTimes). */
    private val GATEWAY_TIME_SYNC_INTERVAL = Duration.ofHours(1)
    /** Threshold beyond which we re-issue SetDateTime to a gateway. */
    private const val GATEWAY_TIME_DELTA_THRESHOLD_MS = 5000L

    /**
     * Audit type values matched against MqttAuditDto.event in auditTypeToEvtCode and onMqttAudit.
     * They are listed out of numeric order in places: 8 and 9 follow 16, and 48 to 51 come before
     * 30. Gaps such as 57, 85, 110, 119 and 128 to 170 have no constant, so those values map to
     * EXTERNAL through the else branch.
     */
    private const val AUDIT_BATTERY_CONNECTED = 0
    private const val AUDIT_KEY_OVERRIDE_DETECTED = 1
    private const val AUDIT_HARD_RESET = 2
    private const val AUDIT_FAILED_ATTEMPT_PENALTY = 3
    private const val AUDIT_DEADBOLT_PROJECTED = 4
    private const val AUDIT_DEADBOLT_REMOVED = 5
    private const val AUDIT_LOW_VOLTAGE_SHUTDOWN = 6
    private const val AUDIT_START_LOW_BATTERY_WARNING = 7
    private const val AUDIT_AUTOMATIC_PASSAGE_MODE_START = 10
    private const val AUDIT_AUTOMATIC_PASSAGE_MODE_END = 11
    private const val AUDIT_UNLOCK_ENABLED = 12
    private const val AUDIT_UNLOCK_DISABLED = 13
    private const val AUDIT_PRIVACY_ENABLED = 14
    private const val AUDIT_PRIVACY_DISABLED = 15
    private const val AUDIT_REMOTE_UNLOCK = 16
    private const val AUDIT_CLOCK_POWER_FAILURE = 8
    private const val AUDIT_CREDENTIAL_DEVICE_ERROR = 9
    private const val AUDIT_CLOCK_DEVICE_ERROR = 17
    private const val AUDIT_INVALID_PIN = 18
    private const val AUDIT_INVALID_CREDENTIAL = 19
    private const val AUDIT_DST_START = 20
    private const val AUDIT_DST_END = 21
    private const val AUDIT_HOLIDAY_START = 22
    private const val AUDIT_HOLIDAY_END = 23
    private const val AUDIT_TIMED_UNLOCK = 24
    private const val AUDIT_OPEN_PIN_ONLY = 25
    private const val AUDIT_OPEN_CREDENTIAL_ONLY = 26
    private const val AUDIT_OPEN_PIN_AND_CREDENTIAL = 27
    private const val AUDIT_LOCKED_BY_USER = 28
    private const val AUDIT_ACCESS_OUT_OF_SCHEDULE = 29
    private const val AUDIT_MANUALLY_ENABLE_PASSAGE = 48
    private const val AUDIT_DISABLE_PASSAGE_MODE = 49
    private const val AUDIT_ENABLE_LOCKOUT_MODE = 50
    private const val AUDIT_DISABLE_LOCKOUT_MODE = 51
    private const val AUDIT_START_MANUAL_PROGRAMMING = 30
    private const val AUDIT_END_MANUAL_PROGRAMMING = 31
    private const val AUDIT_START_COMMUNICATIONS = 32
    private const val AUDIT_END_COMMUNICATIONS = 33
    private const val AUDIT_AUDITS_DOWNLOADED = 34
    private const val AUDIT_SET_DATE = 35
    private const val AUDIT_SET_TIME = 36
    private const val AUDIT_ENABLE_ACCESS_USER = 37
    private const val AUDIT_DISABLE_ACCESS_USER = 38
    private const val AUDIT_ENABLE_MUNIT_USER = 39
    private const val AUDIT_DISABLE_MUNIT_USER = 40
    private const val AUDIT_ENABLE_SERVICE_USER = 41
    private const val AUDIT_DISABLE_SERVICE_USER = 42
    private const val AUDIT_ENABLE_GUEST = 43
    private const val AUDIT_DISABLE_GUEST = 44
    private const val AUDIT_ENABLE_ALL_USERS = 45
    private const val AUDIT_DISABLE_ALL_USERS = 46
    private const val AUDIT_DELETE_ALL_USERS = 47
    private const val AUDIT_SET_UNLOCK_TIME = 52
    private const val AUDIT_SET_TAMPER_LIMIT = 53
    private const val AUDIT_SET_TAMPER_PENALTY = 54
    private const val AUDIT_RESET_DEFAULTS = 55
    private const val AUDIT_MANUAL_DIAGNOSTIC = 56
    private const val AUDIT_SET_PASSAGE_MODE_DURATION = 58
    private const val AUDIT_MASTER_PIN_CHANGED = 59
    private const val AUDIT_ENABLE_MANAGER = 60
    private const val AUDIT_DISABLE_MANAGER = 61
    private const val AUDIT_THUMBTURN_PRESENT = 62
    private const val AUDIT_THUMBTURN_NOT_PRESENT = 63
    private const val AUDIT_LOCK_FUNCTION_ENTRY_LOCK = 64
    private const val AUDIT_LOCK_FUNCTION_FRONT_DOOR_LOCK = 65
    private const val AUDIT_LOCK_FUNCTION_RESIDENCE = 66
    private const val AUDIT_LOCK_FUNCTION_PRIVACY = 67
    private const val AUDIT_BOOTLOADER_ENTRY = 68
    private const val AUDIT_PRIVILEGED_USER_PASSAGE_MODE = 69
    private const val AUDIT_LATCH_HOLDBACK_WITH_KEY_OVERRIDE = 70
    private const val AUDIT_LATCH_HOLDBACK_END_WITH_KEY_OVERRIDE = 71
    private const val AUDIT_SWINGBOLT_MOVEMENT_WITH_KEY_OVERRIDE = 72
    private const val AUDIT_LATCH_HOLDBACK_ENGAGED_DISENGAGED_TIMEOUT = 73
    private const val AUDIT_LATCH_HOLDBACK_ENGAGED = 74
    private const val AUDIT_LATCH_HOLDBACK_DISENGAGED = 75
    private const val AUDIT_SWINGBOLT_ENGAGED_RETRACT_TIMEOUT = 76
    private const val AUDIT_SWINGBOLT_ENGAGED_RETRACT = 77
    private const val AUDIT_LATCH_HOLDBACK_ENABLED = 78
    private const val AUDIT_LATCH_HOLDBACK_DISABLED = 79
    private const val AUDIT_LOCK_FUNCTION_LATCH_HOLDBACK = 80
    private const val AUDIT_LOCK_FUNCTION_SWINGBOLT = 81
    private const val AUDIT_ZAC_ENTERED = 82
    private const val AUDIT_ZAC_ACCEPTED = 83
    private const val AUDIT_ZAC_REJECTED = 84
    private const val AUDIT_WIRELESS_LOCKDOWN = 86
    private const val AUDIT_WIRELESS_LOCKDOWN_PASSAGE = 87
    private const val AUDIT_WIRELESS_CANCEL_LOCKDOWN = 88
    private const val AUDIT_WIRELESS_INDIVIDUAL_PASSAGE = 89
    private const val AUDIT_WIRELESS_INDIVIDUAL_LOCKDOWN = 90
    private const val AUDIT_WIRELESS_CANCEL_INDIVIDUAL = 91
    private const val AUDIT_RF_BOARD_DETECTED = 92
    private const val AUDIT_RF_BOARD_NOT_DETECTED = 93
    private const val AUDIT_CONNECTED_TO_NETWORK = 94
    private const val AUDIT_PROGRAMMING = 95
    private const val AUDIT_REPROGRAMMING = 96
    private const val AUDIT_WIRELESS_DIAGNOSTICS = 97
    private const val AUDIT_WIRELESS_REMOTE_UNLOCK = 98
    private const val AUDIT_CLOCK_UPDATED = 99
    private const val AUDIT_STATUS = 100
    private const val AUDIT_AUDIT = 101
    private const val AUDIT_REMOTE_COMMAND_FAILED = 102
    private const val AUDIT_KEYPAD_LOCKDOWN_CANCEL = 103
    private const val AUDIT_KEYPAD_LOCKDOWN = 104
    private const val AUDIT_KEYPAD_LOCKDOWN_PASSAGE = 105
    private const val AUDIT_WIRELESS_PROGRAMMING_DONE = 106
    private const val AUDIT_WIRELESS_PROGRAMMING_FAILED = 107
    private const val AUDIT_AUDIT_USER_HAS_NO_CREDENTIAL = 108
    private const val AUDIT_LOCKDOWN_NOT_SUPPORTED = 109
    private const val AUDIT_FILE_OPEN_FAIL = 111
    private const val AUDIT_FILE_CLOSE_FAIL = 112
    private const val AUDIT_FILE_HEADER_WRITE_FAIL = 113
    private const val AUDIT_FILE_RECORD_WRITE_FAIL = 114
    private const val AUDIT_FILE_ADD_USER_FAIL = 115
    private const val AUDIT_FILE_DELETE_USER_FAIL = 116
    private const val AUDIT_UNKNOWN_COMMAND = 117
    private const val AUDIT_INVALID_LRC = 118
    private const val AUDIT_OPENED_FROM_INSIDE = 120
    private const val AUDIT_PASSAGE_ENABLED_BY_THUMBTURN = 121
    private const val AUDIT_PASSAGE_DISABLED_BY_THUMBTURN = 122
    private const val AUDIT_ENABLE_RESIDENT_LOCKOUT_MODE = 123
    private const val AUDIT_DISABLE_RESIDENT_LOCKOUT_MODE = 124
    private const val AUDIT_DOOR_AJAR = 125
    private const val AUDIT_DOOR_FORCED = 126
    private const val AUDIT_DOOR_SECURE = 127
    private const val AUDIT_TEMP_CREDENTIAL_CANCELLED = 171
    private const val AUDIT_TEMP_CREDENTIAL_CANCEL_FAIL = 172
    private const val AUDIT_AUDIT_NUMBER_UPDATED = 173
    private const val AUDIT_ACCESS_BLOCKED_BY_LOCKDOWN = 175
  }
}
