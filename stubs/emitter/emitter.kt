// Stand-in for the keyboard module's event helper: sends events to JS through the context's
// device event emitter.
package emitter

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import events.KeyboardTransitionEvent

object EventEmitterHelper {
  @JvmStatic fun sendEvent(context: ReactContext, name: String, data: Any?) =
    context.getJSModule(RCTDeviceEventEmitter::class.java).emit(name, data)

  @JvmStatic fun dispatchEvent(context: ReactContext, event: KeyboardTransitionEvent) =
    sendEvent(context, event.eventName, event.eventData())
}
