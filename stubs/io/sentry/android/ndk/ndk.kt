// Stand-in for Sentry's native scope observer (io.sentry.android.ndk).
package io.sentry.android.ndk

import io.sentry.SentryOptions

/** The options whose serializer and logger it uses. */
class NdkScopeObserver(val options: SentryOptions)
