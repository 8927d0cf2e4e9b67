// Stand-in for Sentry's utilities (io.sentry.util), obfuscated names.
package io.sentry.util

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

object b_2 {
  /** Names of the installed integrations, in install order. */
  @JvmStatic val integrations = CopyOnWriteArrayList<String>()

  @JvmStatic fun a(name: String) { integrations.addIfAbsent(name) }

  /** Deletes a file, or a folder with all it holds; true when it is gone. */
  @JvmStatic fun g(file: File?): Boolean = file != null && file.deleteRecursively()
}

/** A reentrant lock usable with use {}: g() locks and returns it, close() unlocks. */
open class AutoClosableReentrantLock : ReentrantLock(), AutoCloseable {
  fun g(): AutoClosableReentrantLock = apply { lock() }
  override fun close() = unlock()
}
