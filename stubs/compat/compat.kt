// Stand-in for AndroidX's receiver registration helpers (package compat).
package compat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/** Registers the receiver exported, behind Play services' SEND permission. */
object ReceiverCompat {
  private const val SEND = "com.google.android.gms.auth.api.phone.permission.SEND"

  @JvmStatic fun registerApi33(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) =
    context.registerReceiver(receiver, filter, SEND, null, Context.RECEIVER_EXPORTED)

  @JvmStatic fun registerApi26(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) =
    context.registerReceiver(receiver, filter, SEND, null, 0)
}
