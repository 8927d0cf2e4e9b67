/*
 * Supplies the React host with three native modules and one view manager, all built fresh on each
 * call, the modules with the given context.
 */
package me.brivarex.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.views.view.ReactViewManager

/**
 * Registers the app's native modules and views with the React host.
 */
class MainPackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext) =
        listOf(ImageDownloadsModule(context), SmsAutofillModule(context), StoreBillingModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ReactViewManager> = listOf(SystemBarSurfaceManager())
}
