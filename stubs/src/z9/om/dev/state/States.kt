// Stand-in for the daemon that loads the driver: device aspect states.
package z9.om.dev.state

enum class BatteryState { BATTERY_OK, BATTERY_LOW, BATTERY_FAIL }
enum class CommActivityState { IDLE, SYNC }
enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }
enum class CommOfflineReason { NETWORK }
enum class CommState { ONLINE, OFFLINE }
