// Stand-in for the billing library's requests (ir.cafebazaar.poolakey.request).
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val payload: String?)
