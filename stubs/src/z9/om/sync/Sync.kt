// Stand-in for the daemon that loads the driver: the kinds of objects a sync pass covers.
package z9.om.sync

enum class SyncObjType { SITE, DEV }
enum class SyncObjSubType { DEV_DOOR }
