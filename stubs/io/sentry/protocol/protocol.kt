// Stand-in for Sentry's user type (io.sentry.protocol).
package io.sentry.protocol

class User(var id: String? = null, var email: String? = null, var username: String? = null, var ipAddress: String? = null)
