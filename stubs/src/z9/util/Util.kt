// Stand-in for the daemon that loads the driver: small utilities.
package z9.util

import java.time.OffsetDateTime
import java.util.Date

object Dates {
  /** An ISO-8601 date and time with its offset, such as 2026-12-15T10:00:00Z. */
  fun parseIsoDateTime(text: String): Date = Date.from(OffsetDateTime.parse(text).toInstant())
}

object NullSafe {
  fun isNullOrBlank(s: String?) = s.isNullOrBlank()
}
