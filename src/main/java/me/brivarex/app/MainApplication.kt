/*
 * Serves as the app's Application and builds its React host lazily, once, on first access, with
 * the app's package.
 */
package me.brivarex.app

import android.app.Application

import com.facebook.react.runtime.ReactHostImpl

import hosting.ReactApp
import hosting.ReactHostHandle

class MainApplication : Application(), ReactApp {
    val reactHostLazy = lazy { ReactHostImpl(this, listOf(MainPackage())) }

    override val reactHost: ReactHostHandle
        get() = reactHostLazy.value
}
