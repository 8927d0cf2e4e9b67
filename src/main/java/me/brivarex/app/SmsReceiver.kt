/*
 * Turns one SMS retriever broadcast into a smsAutofillReceived JS event tagged with the start's
 * id, then stops the module's receiver so each start answers at most once.
 */
package me.brivarex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Receives SMS_RETRIEVED for one start of SmsAutofillModule, named by id.
 */
internal class SmsReceiver(private val module: SmsAutofillModule, private val id: String) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast for a start that was replaced or stopped is ignored.
        if (module.activeId != id) return
        val event = Arguments.createMap()
        event.putString("id", id)
        // Null when the retriever timed out without a message.
        event.putString("message", intent.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"))
        // Sent through the module's React context, so listeners for smsAutofillReceived get the id
        // and the message, which may be null.
        module.context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit("smsAutofillReceived", event)
        module.stopReceiver()
    }
}
