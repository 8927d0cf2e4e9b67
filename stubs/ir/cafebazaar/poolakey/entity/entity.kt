// Stand-in for the billing library's entities (ir.cafebazaar.poolakey.entity).
package ir.cafebazaar.poolakey.entity

class SkuDetails(val sku: String, val type: String, val price: String)

class PurchaseInfo(val originalJson: String, val dataSignature: String, val purchaseToken: String)
