// Stand-in for the daemon that loads the driver: a short main doing the daemon's part. It opens
// the database, makes the Account and integration Controller rows when they are not there, starts
// the driver, then reads commands on stdin that stand for the daemon's operator.
package z9.daemon

import java.io.File
import java.util.Properties
import java.util.Timer
import kotlin.concurrent.timer
import org.hibernate.cfg.Configuration
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.dormakaba.eplex.DormakabaEPlexDriver
import z9.om.Account
import z9.om.Site
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState
import z9.om.evt.Evt

class Z9Daemon(props: Properties) {
  val dbFacade: DbFacade
  val globals: Z9DaemonGlobals
  val driver = DormakabaEPlexDriver()
  val accountUnid: Int
  val controllerUnid: Int

  init {
    val sessionFactory = Configuration()
        .setProperty("hibernate.connection.url", props.getProperty("db.url", "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1"))
        .setProperty("hibernate.hbm2ddl.auto", "update")
        .addAnnotatedClass(Account::class.java).addAnnotatedClass(Site::class.java).addAnnotatedClass(Cred::class.java)
        .addAnnotatedClass(Dev::class.java).addAnnotatedClass(Controller::class.java).addAnnotatedClass(Door::class.java)
        .addAnnotatedClass(Evt::class.java)
        .buildSessionFactory()
    dbFacade = DbFacade(sessionFactory)
    globals = Z9DaemonGlobals(DaemonConfig(DormakabaEPlexDriverConfig(
        props.getProperty("eplex.apiUrl"), props.getProperty("eplex.apiClientId"), props.getProperty("eplex.apiClientSecret"),
        props.getProperty("eplex.mqttClientId"), props.getProperty("eplex.mqttBrokerPort")?.toInt(),
        props.getProperty("eplex.mqttUseSsl")?.toBoolean(), props.getProperty("eplex.numExecutorThreads")?.toInt())), dbFacade)
    val s = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(s)
      val account = s.createQuery("from Account", Account::class.java).setMaxResults(1).uniqueResult()
          ?: Account().apply { name = "Account" }.also { s.save(it) }
      val controller = s.createQuery("from Controller where devMod = :m", Controller::class.java)
          .setParameter("m", DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION).setMaxResults(1).uniqueResult()
          ?: Controller().apply {
            name = "ePlex Integration"
            enabled = true
            devPlatform = DevPlatform.DORMAKABA_EPLEX
            devMod = DevMod.IO_CONTROLLER_DORMAKABA_EPLEX_INTEGRATION
            address = props.getProperty("controller.address")
            port = props.getProperty("controller.port")?.toInt()
            username = props.getProperty("controller.username")
            password = props.getProperty("controller.password")
            disableEncryption = props.getProperty("controller.disableEncryption")?.toBoolean()
            this.account = account
          }.also { s.save(it) }
      DbFacade.flushAndCommit(s)
      accountUnid = account.unid!!
      controllerUnid = controller.unid!!
    } finally {
      dbFacade.closeSession(s)
    }
  }

  private var healthCheckTimer: Timer? = null

  fun start() {
    driver.run(globals, ThreadGroup("eplex"))
    healthCheckTimer = timer("health-check", true, 60000, 60000) { driver.healthCheck() }
  }

  /** Stops the driver, and aborts it when its threads have not ended within 5 s. */
  fun stop() {
    healthCheckTimer?.cancel()
    driver.stop()
    driver.join(5000)
    if (!driver.getThreads().isNullOrEmpty()) driver.abort()
    dbFacade.sessionFactory.close()
  }

  /** Runs one operator command; answers what it printed. */
  fun command(line: String): String {
    val words = line.trim().split(Regex("\\s+"))
    val s = dbFacade.openSessionNoCache()
    try {
      DbFacade.beginTransactionIfNotActive(s)
      return when {
        words[0] == "list" -> list(s)
        words[0] == "mode" && words.size == 3 -> {
          val door = s.get(Door::class.java, words[1].toInt()) ?: return "no door " + words[1]
          val params = when (words[2]) {
            "locked" -> DoorModeDevActionParams(DoorMode(DoorModeStaticState.LOCKED, false))
            "unlocked" -> DoorModeDevActionParams(DoorMode(DoorModeStaticState.UNLOCKED, false))
            "emergency-locked" -> DoorModeDevActionParams(DoorMode(DoorModeStaticState.LOCKED, true))
            "emergency-unlocked" -> DoorModeDevActionParams(DoorMode(DoorModeStaticState.UNLOCKED, true))
            "reset" -> DoorModeDevActionParams(null, true)
            else -> return "unknown mode " + words[2]
          }
          driver.doorModeChange(SessionHolder(s), door, params)
          "mode " + words[2] + " sent to door " + door.unid
        }
        words[0] == "site" && words.size == 3 && words[1] == "add" ->
          change(s, Site().apply { name = words[2]; account = s.get(Account::class.java, accountUnid) }, false)
        words[0] == "site" && words.size == 3 && words[1] == "delete" ->
          change(s, s.get(Site::class.java, words[2].toInt()) ?: return "no site " + words[2], true)
        words[0] == "cred" && words.size == 3 && words[1] == "add" ->
          change(s, Cred().apply { externalId = words[2]; account = s.get(Account::class.java, accountUnid) }, false)
        else -> "unknown command: " + line
      }
    } catch (e: Exception) {
      return "failed: " + e
    } finally {
      dbFacade.closeSession(s)
    }
  }

  /** Writes the row, then hands the change to the driver. */
  private fun change(s: org.hibernate.Session, obj: Any, deleted: Boolean): String {
    if (deleted) s.delete(obj) else s.save(obj)
    DbFacade.flushAndCommit(s)
    driver.onDbChanges(listOf(DbChange(obj, deleted)))
    return (if (deleted) "deleted " else "saved ") + obj.javaClass.simpleName
  }

  private fun list(s: org.hibernate.Session): String {
    val out = StringBuilder("sites:\n")
    for (site in s.createQuery("from Site", Site::class.java).list()) {
      out.append("  ${site.unid} ${site.name} externalId=${site.externalId}\n")
    }
    out.append("devices:\n")
    for (d in s.createQuery("from Dev", Dev::class.java).list()) {
      out.append("  ${d.unid} ${d.devType} ${d.name} externalId=${d.externalId} parent=${d.physicalParent?.unid} ${d.commState} " +
          "${d.commActivityState} ${d.commEncryptionState} offlineReason=${d.commOfflineReason} battery=${d.batteryState} " +
          "doorMode=${d.doorMode} externalState=${d.externalState}\n")
    }
    out.append("events:\n")
    for (e in s.createQuery("from Evt", Evt::class.java).list()) {
      out.append("  ${e.unid} dev=${e.devUnid} ${e.evtCode} ${e.evtSubCode} modifiers=${e.evtModifiers} cred=${e.credUnid} " +
          "type=${e.externalEvtCodeId} ${e.externalEvtCodeText} at ${e.hwDateTime?.toInstant()}\n")
    }
    return out.toString().trimEnd()
  }
}

fun main(args: Array<String>) {
  val props = Properties().apply { File(args.getOrElse(0) { "stubs/daemon.properties" }).reader().use { load(it) } }
  val daemon = Z9Daemon(props)
  daemon.start()
  while (true) {
    val line = readLine() ?: break
    if (line.isBlank()) continue
    if (line.trim() == "quit") break
    println(daemon.command(line))
  }
  daemon.stop()
}
