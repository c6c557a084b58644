// Stand-in for the daemon that loads the driver: object model helpers.
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
  /** obj as cls, looking through a Hibernate proxy; null when it is not one. */
  fun <T> proxySafeCast(obj: Any?, cls: Class<T>): T? {
    val real = Hibernate.unproxy(obj ?: return null)
    return if (cls.isInstance(real)) cls.cast(real) else null
  }
}
