// Stand-in for Sentry's frame metrics collector (io.sentry.android.core.internal.util), obfuscated name.
package io.sentry.android.core.internal.util

import android.view.Choreographer
import java.lang.reflect.Field

/** r: the Choreographer whose frames it times; s: its last-frame-time field. */
class r_2 {
  var r: Choreographer? = null
  var s: Field? = null
}
