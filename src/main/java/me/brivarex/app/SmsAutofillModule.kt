/*
 * Exposes a JS module named SmsAutofill that waits for SMS retriever broadcasts for one caller id
 * at a time. start registers an SmsReceiver for the id, then starts the retriever through
 * SmsRetrieverApiClient. It resolves the promise with the package name on success and rejects it
 * otherwise. receiver and activeId are shared by start, stop, invalidate and SmsReceiver, and
 * stopReceiver clears both.
 */
package me.brivarex.app

import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.os.Build

import apicalls.CallBuilder

import authapi.AuthApis

import calls.StartRetrieverCall

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import compat.ReceiverCompat

import delegate.DelegateTask

import executors.ListenerExecutor

import features.ApiFeature

import gmsapi.ApiClient
import gmsapi.ApiOptions
import gmsapi.ClientSettings

import listeners.FailureListener
import listeners.SuccessListener

import smsapi.SmsFeatures
import smsapi.SmsRetrieverApiClient

import tasklisteners.DefaultExecutors
import tasklisteners.ListenerEntry

class SmsAutofillModule(internal val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    private var receiver: BroadcastReceiver? = null
    internal var activeId: String? = null
    override fun getName() = "SmsAutofill"

    /**
     * Empty methods for the JS event emitter, which calls them when listeners are added or
     * removed.
     */
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}

    @ReactMethod
    fun start(id: String, promise: Promise) {
        // Any earlier receiver is dropped first, so a new id replaces the previous request.
        stopReceiver()
        activeId = id
        val smsReceiver = SmsReceiver(this, id)
        try {
            val filter = IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")
            val sdk = Build.VERSION.SDK_INT
            // API 33+ and 26+ register through ReceiverCompat. Below 26 the receiver requires the
            // SEND permission, so only broadcasters holding it can deliver.
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerApi33(context, smsReceiver, filter)
            } else if (sdk >= Build.VERSION_CODES.O) {
                ReceiverCompat.registerApi26(context, smsReceiver, filter)
            } else {
                context.registerReceiver(smsReceiver, filter, "com.google.android.gms.auth.api.phone.permission.SEND", null)
            }
            receiver = smsReceiver
            val client: ApiClient = SmsRetrieverApiClient(context, AuthApis.SMS_RETRIEVER, ApiOptions.NONE, ClientSettings.DEFAULT)
            val builder = CallBuilder()
            builder.autoResolveMissingFeatures = true
            builder.remoteCall = StartRetrieverCall()
            builder.features = arrayOf<ApiFeature>(SmsFeatures.RETRIEVER)
            builder.methodKey = 1567
            val task: DelegateTask = client.runCall(1, builder.build())
            val successListener = SuccessListener<Void> { promise.resolve(context.packageName) }
            val listeners = task.listeners
            val executor: ListenerExecutor = DefaultExecutors.DEFAULT
            listeners.add(ListenerEntry(executor, successListener))
            task.flushListeners()
            // The receiver is stopped only if no later start has replaced this id; the promise is
            // rejected either way.
            val failureListener = FailureListener {
                if (activeId == id) stopReceiver()
                promise.reject("SMS_AUTOFILL_UNAVAILABLE", "SMS autofill is unavailable")
            }
            listeners.add(ListenerEntry(executor, failureListener))
            task.flushListeners()
        } catch (e: Exception) {
            // A synchronous failure unregisters whatever was registered and rejects with the same
            // code as the asynchronous failure.
            stopReceiver()
            promise.reject("SMS_AUTOFILL_UNAVAILABLE", "SMS autofill is unavailable")
        }
    }

    @ReactMethod
    fun stop(id: String) {
        // A stale id is ignored, so stopping an old request cannot cancel a newer one.
        if (activeId == id) stopReceiver()
    }

    override fun invalidate() {
        stopReceiver()
        super.invalidate()
    }

    internal fun stopReceiver() {
        // With no receiver registered, this only clears the fields.
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
        activeId = null
    }
}
