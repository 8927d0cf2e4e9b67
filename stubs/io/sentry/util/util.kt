// Stand-in for Sentry's utilities (io.sentry.util).
package io.sentry.util

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock

object SentryUtils {
  /** Names of the installed integrations, in install order. */
  @JvmStatic val integrations = CopyOnWriteArrayList<String>()

  @JvmStatic fun addIntegrationToSdkVersion(name: String) { integrations.addIfAbsent(name) }

  /** Deletes a file, or a folder with all it holds; true when it is gone. */
  @JvmStatic fun deleteRecursively(file: File?): Boolean = file != null && file.deleteRecursively()
}

/** A reentrant lock usable with use {}: acquire() locks and returns it, close() unlocks. */
open class AutoClosableReentrantLock : ReentrantLock(), AutoCloseable {
  fun acquire(): AutoClosableReentrantLock = apply { lock() }
  override fun close() = unlock()
}
