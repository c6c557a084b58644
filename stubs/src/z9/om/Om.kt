// Stand-in for the daemon that loads the driver: the account and site entities it reads and writes.
package z9.om

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import z9.om.dev.DevPlatform

@Entity
class Account {
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int? = null
  var name: String? = null
}

@Entity
class Site {
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int? = null
  var name: String? = null
  var externalId: String? = null
  var devPlatform: DevPlatform? = null
  @ManyToOne var account: Account? = null
}
