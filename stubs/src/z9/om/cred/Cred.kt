// Stand-in for the daemon that loads the driver: a credential, known to ePlex by its externalId.
package z9.om.cred

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import z9.om.Account

@Entity
class Cred {
  @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int? = null
  var externalId: String? = null
  @ManyToOne var account: Account? = null
}
