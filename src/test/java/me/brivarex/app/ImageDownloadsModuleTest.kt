/*
 * Drives ImageDownloadsModule through a launched activity's React host and checks staging of data
 * URLs and HTTPS downloads into the cache's image-downloads folder, rejection of bad sources,
 * releases limited to staged files, and MediaStore saves. Each call queues work on the module,
 * then waits for it by queuing a release behind it and idling the main looper, so promises have
 * settled before any assertion. Every failure rejects with the IMAGE_DOWNLOAD code, and results
 * are read from RecordingPromise's resolved and rejected lists.
 */
package me.brivarex.app

import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImageDownloadsModuleTest {
    private lateinit var module: ImageDownloadsModule
    private val png = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
    private val dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
    private val staging get() = File(module.reactApplicationContext.cacheDir, "image-downloads")

    @Before
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Looked up on the running host by its registered name, so tests use the same instance the
        // app does.
        module = (activity.application as MainApplication).reactHostLazy.value.reactInstance!!.getNativeModule("ImageDownloads") as ImageDownloadsModule
    }

    /** Waits for the module's single executor to run everything queued before this call. */
    private fun call(action: (RecordingPromise) -> Unit) = RecordingPromise().also { promise ->
        action(promise)
        val done = RecordingPromise()
        module.release("file:///", done)
        while (done.rejected.isEmpty()) Thread.sleep(5)
        // Then runs anything the jobs posted to the main looper before the test reads the promise.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun stage(source: String) = call { module.stage(source, it) }

    @Test
    fun stageWritesDataAndDropsDayOldFiles() {
        staging.mkdirs()
        // Last modified 90,000,000 ms, that is 25 hours, ago, so the next stage treats it as more
        // than a day old and deletes it.
        val old = File(staging, "image-old.tmp").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 90_000_000L) }
        // The resolved value is a file URI; its path must sit directly in the staging folder and
        // hold the decoded bytes.
        val file = File(Uri.parse(stage(dataUrl).resolved.single() as String).path!!)
        assertEquals(staging.canonicalFile, file.parentFile!!.canonicalFile)
        assertArrayEquals(png, file.readBytes())
        assertFalse(old.exists())
    }

    @Test
    fun stageDownloadsHttpsAndRejectsBadSources() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val server = MockWebServer()
        // The server speaks TLS with a certificate for localhost; the process-wide default HTTPS
        // socket factory is swapped to trust it and restored in finally.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.enqueue(MockResponse.Builder().body(okio.Buffer().write(png)).build())
        // The second request gets a 404, which rejects the stage.
        server.enqueue(MockResponse.Builder().code(404).build())
        server.start()
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory(),
        )
        try {
            // The host is switched to localhost to match the certificate's subject alternative
            // name.
            val url = server.url("/image.png").toString().replace("127.0.0.1", "localhost")
            assertArrayEquals(png, File(Uri.parse(stage(url).resolved.single() as String).path!!).readBytes())
            assertEquals(listOf("IMAGE_DOWNLOAD"), stage(url).rejected)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
            server.close()
        }
        // Plain http is rejected, as is a data URL whose base64 body is a single character.
        assertEquals(listOf("IMAGE_DOWNLOAD"), stage("http://localhost/image.png").rejected)
        assertEquals(listOf("IMAGE_DOWNLOAD"), stage("data:image/png;base64,A").rejected)
        // Only the one successful download remains, so failed stages leave no file behind.
        assertEquals(1, staging.listFiles()!!.size)
    }

    @Test
    fun downloadStreamDisconnectsWhenClosed() {
        var disconnected = false
        // A connection stub whose disconnect only records the call; no network is used.
        val connection = object : HttpURLConnection(URL("https://localhost/")) {
            override fun disconnect() { disconnected = true }
            override fun usingProxy() = false
            override fun connect() = Unit
        }
        // use closes the stream after reading, and closing must disconnect.
        ConnectionInputStream(connection, png.inputStream()).use { assertArrayEquals(png, it.readBytes()) }
        assertTrue(disconnected)
    }

    @Test
    fun releaseDeletesOnlyStagedFiles() {
        val staged = stage(dataUrl).resolved.single() as String
        val outside = File(module.reactApplicationContext.cacheDir, "keep.png").apply { writeText("x") }
        // A path that climbs out of the staging folder with .. is rejected, and the file outside
        // stays.
        assertEquals(listOf("IMAGE_DOWNLOAD"), call { module.release("file://${staging.path}/../keep.png", it) }.rejected)
        assertTrue(outside.exists())
        // A staged file is deleted and the promise resolves with null.
        assertEquals(listOf<Any?>(null), call { module.release(staged, it) }.resolved)
        assertFalse(File(Uri.parse(staged).path!!).exists())
    }

    @Test
    fun saveToDownloadsWritesAMediaStoreEntry() {
        val resolver = shadowOf(module.reactApplicationContext.contentResolver)
        val written = ByteArrayOutputStream()
        // Robolectric's resolver hands out this stream for row 1, the first insert, so the written
        // bytes can be checked.
        resolver.registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")) { written }
        // The slash and the control character in the name each become an underscore, giving
        // a_b_c.png.
        val saved = call { module.saveToDownloads(dataUrl, "a/b\u0001c.png", "image/png", it) }
        val uri = Uri.parse(saved.resolved.single() as String)
        assertArrayEquals(png, written.toByteArray())
        val insert = resolver.insertStatements.single().contentValues
        assertEquals("a_b_c.png", insert.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        // The row is inserted as pending and updated to 0 once the bytes are written.
        assertEquals(1, insert.getAsInteger(MediaStore.Downloads.IS_PENDING))
        val update = resolver.updateStatements.single()
        assertEquals(uri, update.uri)
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))

        // Of these two rejected saves only one gets as far as inserting: two inserts in all, and
        // the row it made, 2, is deleted so no partial entry remains.
        assertEquals(listOf("IMAGE_DOWNLOAD"), call { module.saveToDownloads(dataUrl, "a.txt", "text/plain", it) }.rejected)
        assertEquals(listOf("IMAGE_DOWNLOAD"), call { module.saveToDownloads("data:image/png;base64,A", "b.png", "image/png", it) }.rejected)
        assertEquals(2, resolver.insertStatements.size)
        assertEquals(listOf(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2")), resolver.deletedUris)
    }
}
