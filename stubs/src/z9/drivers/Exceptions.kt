// Stand-in for the daemon that loads the driver: exceptions its drivers throw to steer it.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

/** A connect failure whose reason the controller is reported offline with. */
class CommOfflineReasonException : Exception {
  val commOfflineReason: CommOfflineReason

  constructor(commOfflineReason: CommOfflineReason, cause: Throwable) : super(cause.toString(), cause) {
    this.commOfflineReason = commOfflineReason
  }

  constructor(commOfflineReason: CommOfflineReason, message: String) : super(message) {
    this.commOfflineReason = commOfflineReason
  }
}

/** Leaves one object out of a sync pass. */
class SkipDomainObjectException(message: String) : Exception(message)
