// Stand-in for the billing library's configuration (ir.cafebazaar.poolakey.config).
package ir.cafebazaar.poolakey.config

sealed class SecurityCheck {
  /** No store signs here, so the key goes unused. */
  class Enable(rsaPublicKey: String) : SecurityCheck()
}

/**
 * The check is neither kept nor used, so nothing is verified, while Poolakey verifies purchase
 * signatures with it.
 */
class PaymentConfiguration(localSecurityCheck: SecurityCheck)
