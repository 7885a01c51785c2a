package utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Times as the SDK stores them: ISO-8601 in UTC with milliseconds.
 */
object DateUtils {

    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    fun parse(time: String): Date = format().parse(time)!!

    fun isoTime(time: Long): String = format().format(Date(time))
}
