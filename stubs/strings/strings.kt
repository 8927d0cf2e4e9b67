// Stand-in for a text helper that formats dates as ISO-8601 UTC with milliseconds.
package strings

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object StringHelper {
  @JvmStatic fun formatTimestamp(date: Date): String =
    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
}
