// Stand-in for AndroidX's activity result registry (androidx.activity.result). The app only hands
// it to the billing library, whose stand-in settles checkouts itself.
package androidx.activity.result

/**
 * Empty here, unlike AndroidX's abstract registry, which registers and launches result contracts.
 */
class ActivityResultRegistry
