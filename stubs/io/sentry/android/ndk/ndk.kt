// Stand-in for Sentry's native scope observer (io.sentry.android.ndk), obfuscated name.
package io.sentry.android.ndk

import io.sentry.SentryOptions

/** a: the options whose serializer and logger it uses. */
class c_2(val a: SentryOptions)
