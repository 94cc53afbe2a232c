// Stand-in for the SDK core (net.dorletia.app.zetacore): the device helpers that the push module calls.
package net.dorletia.app.zetacore.common

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object ZTDeviceUtil {

    /** ISO 8601 in UTC, such as 2026-12-18T00:31:08.000Z. */
    fun formatDateToIso(millis: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date(millis))
    }

    fun getApplicationId(context: Context): String = context.packageName
}
