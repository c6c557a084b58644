// Stand-in for the daemon that loads the driver: the event entity and its codes.
package z9.om.evt

import java.util.Date
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id

enum class EvtCode {
  CONTROLLER_ONLINE, CONTROLLER_OFFLINE, DOOR_ONLINE, EXTERNAL, MOMENTARY_UNLOCK, EXIT_REQUESTED,
  DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED, BATTERY_OK, BATTERY_LOW, BATTERY_FAIL, KEY_OVERRIDE,
  DOOR_UNLOCKED, DOOR_LOCKED, DOOR_HELD, DOOR_FORCED, DOOR_NOT_FORCED, DEADBOLT_ACTIVE, DEADBOLT_INACTIVE,
  DOOR_LOCAL_PRIVACY, DOOR_LOCAL_NOT_PRIVACY, DOOR_LOCAL_ACCESS_CONTROLLED, DOOR_MODE_STATIC_STATE_LOCKED,
  DOOR_MODE_STATIC_STATE_UNLOCKED, DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED, HOL_ACTIVE, HOL_INACTIVE,
  LOCK_STARTUP, SOFTWARE_UPDATE, SOFTWARE_UPDATE_FAILED
}

enum class EvtSubCode {
  EXTERNAL, ACCESS_DENIED_TOO_MANY_CONSECUTIVE_ACCESS_DENIEDS, ACCESS_DENIED_UNKNOWN_CRED_UNIQUE_PIN,
  ACCESS_DENIED_UNKNOWN_CRED_NUM, ACCESS_DENIED_OUTSIDE_SCHED, ACCESS_DENIED_DOOR_MODE_STATIC_LOCKED
}

enum class EvtModifier { USED_PIN, USED_CARD }

@Entity
class Evt {
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int? = null
  var evtCode: EvtCode? = null
  var evtSubCode: EvtSubCode? = null
  /** EvtModifier names, comma separated. */
  var evtModifiers: String? = null
  var devUnid: Int? = null
  var credUnid: Int? = null
  var externalEvtCodeId: String? = null
  var externalEvtCodeText: String? = null
  var externalSubCodeText: String? = null
  var hwDateTime: Date? = null
  var dbDateTime: Date? = null
}
