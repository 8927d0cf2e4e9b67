// Stand-in for Sentry's user type (io.sentry.protocol), obfuscated name.
package io.sentry.protocol

/** A user: i id, h email, k username, j IP address. */
class I_2(var i: String? = null, var h: String? = null, var k: String? = null, var j: String? = null)
