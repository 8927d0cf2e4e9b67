/*
 * Wraps a download's body stream so closing it also disconnects the HTTP connection, even when
 * closing the stream throws.
 */
package me.brivarex.app

import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection

/**
 * Reads a download's body, and disconnects its connection when closed.
 */
internal class ConnectionInputStream(private val connection: HttpURLConnection, input: InputStream) : FilterInputStream(input) {
  override fun close() {
    try {
      super.close()
    } finally {
      connection.disconnect()
    }
  }
}
