// Stand-in for the daemon that loads the driver: its database facade, over Hibernate on H2.
package z9.db

import java.util.Date
import org.hibernate.CacheMode
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import z9.db.devstatedelta.DevAspectStateDelta
import z9.om.cred.Cred
import z9.om.dev.Dev
import z9.om.dev.state.BatteryState
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtModifier
import z9.om.evt.EvtSubCode

/** A row written or deleted by the daemon; obj is the entity as it stood. */
class DbChange(val obj: Any, val deleted: Boolean = false)

class SessionHolder(val session: Session)

/** Builds one event; the time defaults to now. */
class EvtBuilder(evtCode: EvtCode, evtSubCode: EvtSubCode? = null) {
  private val evt = Evt().also {
    it.evtCode = evtCode
    it.evtSubCode = evtSubCode
    it.hwDateTime = Date()
    it.dbDateTime = it.hwDateTime
  }

  fun dev(dev: Dev) = apply { evt.devUnid = dev.unid }
  fun externalEvtCodeId(id: String) = apply { evt.externalEvtCodeId = id }
  fun externalEvtCodeText(text: String) = apply { evt.externalEvtCodeText = text }
  fun externalSubCodeText(text: String) = apply { evt.externalSubCodeText = text }
  fun evtModifier(modifier: EvtModifier) = apply { evt.evtModifiers = listOfNotNull(evt.evtModifiers, modifier.name).joinToString(",") }
  // Creds have no holders in this stand-in, so only the Cred is recorded.
  fun credAndCredHolder(cred: Cred) = apply { evt.credUnid = cred.unid }
  fun hwAnddbDateTime(dateTime: DateTime) = apply {
    evt.hwDateTime = dateTime.toDate()
    evt.dbDateTime = evt.hwDateTime
  }
  fun build() = evt
}

class DbFacade(val sessionFactory: SessionFactory) {
  fun openSessionNoCache(): Session = sessionFactory.openSession().also { it.cacheMode = CacheMode.IGNORE }

  fun closeSession(session: Session) = closeSession(log, session)

  fun changeDevAspectState(logPrefix: String, devUnid: Int, vararg deltas: DevAspectStateDelta) {
    val s = openSessionNoCache()
    try {
      val dev = s.get(Dev::class.java, devUnid)
      if (dev == null) {
        log.warn(logPrefix + "changeDevAspectState: no device " + devUnid)
        return
      }
      changeDevAspectState(logPrefix, s, dev, *deltas)
      flushAndCommit(s)
    } finally {
      closeSession(log, s)
    }
  }

  /** Applies each delta to dev, attached to session, and saves the event of each that changed it. */
  fun changeDevAspectState(logPrefix: String, session: Session, dev: Dev, vararg deltas: DevAspectStateDelta) {
    beginTransactionIfNotActive(session)
    for (delta in deltas) {
      if (!delta.applyTo(dev)) continue
      log.info(logPrefix + "changeDevAspectState: " + dev.name + " " + delta)
      delta.evtBuilder?.let { session.save(it.dev(dev).build()) }
    }
  }

  /** Saves the event unless one of the same device, code, time and external code id is stored. */
  fun saveEvtIfNotDuplicate(logPrefix: String, session: Session, evtBuilder: EvtBuilder): Boolean {
    beginTransactionIfNotActive(session)
    val evt = evtBuilder.build()
    val sameTime = session.createQuery("from Evt where devUnid = :dev and evtCode = :code and hwDateTime = :time", Evt::class.java)
        .setParameter("dev", evt.devUnid).setParameter("code", evt.evtCode).setParameter("time", evt.hwDateTime).list()
    if (sameTime.any { it.externalEvtCodeId == evt.externalEvtCodeId }) {
      log.info(logPrefix + "saveEvtIfNotDuplicate: duplicate " + evt.evtCode + " at " + evt.hwDateTime + " not saved")
      return false
    }
    session.save(evt)
    return true
  }

  companion object {
    private val log: Logger = LoggerFactory.getLogger(DbFacade::class.java)

    fun beginTransactionIfNotActive(session: Session) {
      if (!session.transaction.isActive) session.beginTransaction()
    }

    fun flushAndCommit(session: Session) {
      beginTransactionIfNotActive(session)
      session.flush()
      session.transaction.commit()
    }

    /** Rolls back what was not committed, then closes. */
    fun closeSession(logger: Logger, session: Session) {
      try {
        if (session.transaction.isActive) session.transaction.rollback()
        session.close()
      } catch (e: Exception) {
        logger.warn("closeSession: " + e)
      }
    }

    fun <T> findByExternalId(session: Session, cls: Class<T>, externalId: String?): T? =
        session.createQuery("from " + cls.name + " where externalId = :e", cls)
            .setParameter("e", externalId).setMaxResults(1).uniqueResult()

    /** A null accountUnid matches rows without an account. */
    fun <T> findByExternalIdAndAccount(session: Session, cls: Class<T>, externalId: String?, accountUnid: Int?): T? {
      val accountCond = if (accountUnid == null) "account is null" else "account.unid = :a"
      val q = session.createQuery("from " + cls.name + " where externalId = :e and " + accountCond, cls).setParameter("e", externalId)
      if (accountUnid != null) q.setParameter("a", accountUnid)
      return q.setMaxResults(1).uniqueResult()
    }

    fun batteryStateToEvtCode(batteryState: BatteryState) = when (batteryState) {
      BatteryState.BATTERY_OK -> EvtCode.BATTERY_OK
      BatteryState.BATTERY_LOW -> EvtCode.BATTERY_LOW
      BatteryState.BATTERY_FAIL -> EvtCode.BATTERY_FAIL
    }
  }
}
