/*
 * Copies an image from a base64 data URI, an https URL, or a file or content URI into either a
 * private cache folder or the public Downloads folder, and deletes cached copies on request. Each
 * bridge method hands its work to companion helpers on one background thread, so these jobs run
 * one at a time, in the order they were called. Below Android Q, saving needs the storage
 * permission. If it is missing, the module asks for it and calls saveToDownloads again once it is
 * granted.
 */
package me.brivarex.app

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.regex.Pattern

class ImageDownloadsModule(private val context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  /**
   * There is only one worker thread, so pruning, staging and deleting in the cache folder never
   * overlap. It is shut down when the module is invalidated.
   */
  private val executor = Executors.newSingleThreadExecutor()

  override fun getName() = "ImageDownloads"

  override fun invalidate() {
    executor.shutdown()
    super.invalidate()
  }

  @ReactMethod
  fun release(source: String, promise: Promise) {
    executor.execute { runRelease(source, this, promise) }
  }

  @ReactMethod
  fun saveToDownloads(source: String, name: String, mimeType: String, promise: Promise) {
    // From Q onward, the MediaStore insert needs no permission. Older versions write a plain file,
    // so they need WRITE_EXTERNAL_STORAGE.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
      context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      // The permission request goes through the current activity on the UI queue thread. Either
      // onStoragePermissionResult or requestStoragePermission settles the promise later.
      context.runOnUiQueueThread { requestStoragePermission(this, source, name, mimeType, promise) }
      return
    }

    executor.execute { runSaveToDownloads(source, name, mimeType, promise, this) }
  }

  @ReactMethod
  fun stage(source: String, promise: Promise) {
    executor.execute { runStage(source, this, promise) }
  }

  /**
   * This getter builds a new File on each access and does not create the folder. runStage creates
   * it.
   */
  private val directory: File
    get() = File(context.cacheDir, "image-downloads")

  private fun imageStream(source: String): InputStream {
    // Everything after the first comma is decoded. For example, "data:image/png;base64,AAAA"
    // decodes "AAAA". Malformed base64 throws, and the caller rejects the promise.
    if (source.startsWith("data:image/") && source.contains(";base64,")) {
      return ByteArrayInputStream(Base64.decode(source.substringAfter(","), Base64.DEFAULT))
    }
    val uri = Uri.parse(source)
    // Only https is fetched. Plain http falls through to the scheme check below and is rejected.
    if (uri.scheme == "https") {
      val connection = URL(source).openConnection() as HttpURLConnection
      connection.connectTimeout = 15_000
      connection.readTimeout = 60_000
      // Redirects are not followed, so a 3xx reply fails the status check below.
      connection.instanceFollowRedirects = false
      try {
        check(connection.responseCode in 200..299) { "Image download failed" }
        return ConnectionInputStream(connection, connection.inputStream)
      } catch (error: Exception) {
        // The connection is closed here only on failure, before the error is rethrown.
        connection.disconnect()
        throw error
      }
    }
    require(uri.scheme == "file" || uri.scheme == "content") { "Unsupported image source" }
    return context.contentResolver.openInputStream(uri)
      ?: throw IllegalStateException("Image source is unavailable")
  }

  companion object {
    private fun runStage(source: String, module: ImageDownloadsModule, promise: Promise) {
      var staged: File? = null
      try {
        module.directory.mkdirs()
        // Drop staged files older than a day
        module.directory.listFiles()
          ?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000L }
          ?.forEach { it.delete() }
        // createTempFile picks a unique name, so repeated stages never overwrite each other.
        val file = File.createTempFile("image-", ".tmp", module.directory)
        staged = file
        FileOutputStream(file).use { output -> module.imageStream(source).use { it.copyTo(output) } }
        promise.resolve(Uri.fromFile(file).toString())
      } catch (error: Exception) {
        // staged is set only after the file exists, so a partial copy is removed on any failure.
        staged?.delete()
        promise.reject("IMAGE_DOWNLOAD", "Couldn't prepare image", error)
      }
    }

    private fun runRelease(source: String, module: ImageDownloadsModule, promise: Promise) {
      try {
        val path = Uri.parse(source).path ?: throw IllegalStateException("Missing path")
        // canonicalFile resolves ".." segments and symlinks, so a path like
        // ".../image-downloads/../x" is checked as ".../x" and rejected.
        val file = File(path).canonicalFile
        // Only files directly inside the staging directory may be removed
        require(file.parentFile == module.directory.canonicalFile)
        // The result of delete is ignored. The promise resolves even if the file was already gone.
        file.delete()
        promise.resolve(null)
      } catch (error: Exception) {
        promise.reject("IMAGE_DOWNLOAD", "Couldn't remove temporary image", error)
      }
    }

    private fun runSaveToDownloads(
      source: String,
      name: String,
      mimeType: String,
      promise: Promise,
      module: ImageDownloadsModule,
    ) {
      // These are declared outside try so that catch can undo a half-finished save.
      var resolver: android.content.ContentResolver? = null
      var output: Uri? = null
      var target: File? = null
      try {
        // The MIME type must start with "image/". In the name, separators and control characters
        // become "_", for example "a/b\n.jpg" becomes "a_b_.jpg". A name that is blank, "." or
        // ".." becomes "image.jpg".
        require(mimeType.startsWith("image/")) { "Expected an image" }
        // Strip path separators and control characters from the file name
        val safeName = Pattern.compile("[\\\\/\\p{Cntrl}]")
          .matcher(name)
          .replaceAll("_")
          .take(180)
          .let { if (it.isBlank() || it == "." || it == "..") "image.jpg" else it }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          resolver = module.context.contentResolver
          val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, safeName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            // A pending entry stays hidden from other apps until the write finishes and the flag
            // is cleared.
            put(MediaStore.Downloads.IS_PENDING, 1)
          }
          output = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IllegalStateException("Couldn't create download")
          resolver.openOutputStream(output)?.use { stream ->
            module.imageStream(source).use { it.copyTo(stream) }
          } ?: throw IllegalStateException("Couldn't write download")
          // The values are cleared so that the update changes only IS_PENDING.
          values.clear()
          values.put(MediaStore.Downloads.IS_PENDING, 0)
          // Exactly one row must change. Otherwise check throws, and catch deletes the inserted
          // row.
          check(resolver.update(output, values, null, null) == 1)
          promise.resolve(output.toString())
          return
        }

        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        directory.mkdirs()
        var index = 0
        var candidate = File(directory, safeName)
        // createNewFile returns false when the name is taken, so "photo.jpg" is followed by "photo
        // (1).jpg", "photo (2).jpg" and so on.
        while (!candidate.createNewFile()) {
          val current = File(safeName)
          val extension = current.extension.takeIf(String::isNotEmpty)?.let { ".$it" }.orEmpty()
          candidate = File(directory, "${current.nameWithoutExtension} (${++index})$extension")
        }
        // target is set only after this call created the file, so catch never deletes a file that
        // already existed.
        target = candidate
        FileOutputStream(candidate).use { stream -> module.imageStream(source).use { it.copyTo(stream) } }
        // The scan lets the media index list the file. There is no callback, so the promise
        // resolves without waiting for the scan.
        MediaScannerConnection.scanFile(module.context, arrayOf(candidate.absolutePath), arrayOf(mimeType), null)
        promise.resolve(Uri.fromFile(candidate).toString())
      } catch (error: Exception) {
        output?.let { module.context.contentResolver.delete(it, null, null) }
        target?.delete()
        promise.reject("IMAGE_DOWNLOAD", "Couldn't save image to Downloads", error)
      }
    }

    private fun onStoragePermissionResult(
      module: ImageDownloadsModule,
      source: String,
      name: String,
      mimeType: String,
      promise: Promise,
      requestCode: Int,
      permissions: Array<out String>,
      results: IntArray,
    ): Boolean {
      // This must match the request code that requestStoragePermission passes. Other results are
      // left to other listeners.
      if (requestCode != 9021) return false

      // Only one permission is requested, so only the first result matters. An empty array, as
      // when the prompt is dismissed, counts as denied.
      if (results.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
        // Calling saveToDownloads again checks the permission once more, finds it granted, and
        // queues the save on the executor.
        module.saveToDownloads(source, name, mimeType, promise)
      } else {
        promise.reject("IMAGE_DOWNLOAD", "Storage permission denied")
      }
      return true
    }

    private fun requestStoragePermission(
      module: ImageDownloadsModule,
      source: String,
      name: String,
      mimeType: String,
      promise: Promise,
    ) {
      val activity = module.context.currentActivity
      // A null activity also fails this check, so the promise is rejected instead of hanging.
      if (activity !is PermissionAwareActivity) {
        promise.reject("IMAGE_DOWNLOAD", "No activity for storage permission")
        return
      }
      activity.requestPermissions(
        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        9021,
        PermissionListener { requestCode, permissions, results ->
          onStoragePermissionResult(module, source, name, mimeType, promise, requestCode, permissions, results)
        },
      )
    }
  }
}
