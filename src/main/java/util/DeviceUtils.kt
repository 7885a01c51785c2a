package util

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * The device's API level.
 */
fun apiLevel(): Int = Build.VERSION.SDK_INT

/**
 * The device's manufacturer.
 */
fun getManufacturer(): String = Build.MANUFACTURER

/**
 * A broadcast PendingIntent for [intent], the form alarms are set and cancelled with (immutable on
 * API 23 and up).
 */
fun getPendingIntentBroadcast(context: Context, requestCode: Int, intent: Intent): PendingIntent {
    val flags = if (Build.VERSION.SDK_INT >= 23) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else PendingIntent.FLAG_UPDATE_CURRENT
    return PendingIntent.getBroadcast(context, requestCode, intent, flags)
}
