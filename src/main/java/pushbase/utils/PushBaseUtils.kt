package pushbase.utils

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import com.moengage.core.internal.logger.Logger
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.activities.PushClickDialogTracker
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.listener.TokenAvailableListener
import global.GlobalResources
import java.net.URL
import java.util.Locale
import model.NotificationPayload
import model.PushService
import model.TokenResult
import org.json.JSONArray
import org.json.JSONObject
import parser.PayloadParser
import pushamp.PushAmpRepositoryImpl
import storage.FileManager
import util.apiLevel
import util.getManufacturer
import util.getPendingIntentBroadcast

/**
 * Returns the parsed value for actions from Bundle.
 * @param bundle Bundle from which actions should be extracted.
 * @return JSONArray containing the actions.
 */
@Suppress("TooGenericExceptionCaught")
fun getActionsFromBundle(bundle: Bundle): JSONArray {
    try {
        // A missing key gives an empty array. Malformed JSON or a missing "actions" array is
        // caught below and also gives an empty array.
        val moeActionString = bundle.getString("moe_action", null) ?: return JSONArray()
        return JSONObject(moeActionString).getJSONArray("actions")
    } catch (throwable: Throwable) {
        Logger.log(1, throwable) {
            "PushBase_9.1.1_Utils getActionsFromBundle() : "
        }
    }
    return JSONArray()
}

/**
 * Returns the gKey value if present in the JSONObject.
 *
 * @param json JSONObject which should be parsed
 * @return gKey in String value or null
 */
fun getGKey(json: JSONObject?): String? {
    return if (json != null && json.has("gKey")) json.getString("gKey") else null
}

/**
 * Returns the nId value if present in the JSONObject.
 *
 * @param json JSONObject which should be parsed
 * @return nId in String value or null
 */
fun getNotificationId(json: JSONObject?): String? {
    return if (json != null && json.has("nId")) json.getString("nId") else null
}

/**
 * Creates an intent to open [PushTracker]
 *
 * @param context application context
 * @param payloadBundle payload for further action
 * @return returns the Intent created which is to be sent to [PushTracker]
 */
fun createPushTrackerIntent(context: Context, payloadBundle: Bundle): Intent {
    return Intent(context, PushTracker::class.java).apply {
        // A fresh action per call keeps intents from being equal under Intent.filterEquals(),
        // which ignores extras. Pending intents for different notifications therefore don't
        // overwrite each other. Two calls in the same millisecond still get the same action.
        action = "${System.currentTimeMillis()}"
        flags = Intent.FLAG_ACTIVITY_NEW_TASK
        putExtras(payloadBundle)
    }
}

/**
 * Returns an Intent to open [PushClickDialogTracker]
 * @param context application context
 * @param payloadBundle payload for further action
 */
fun createPushClickDialogIntent(context: Context, payloadBundle: Bundle): Intent {
    return Intent(context, PushClickDialogTracker::class.java).apply {
        // With NEW_TASK, CLEAR_TASK clears any existing task for this activity before it starts.
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtras(payloadBundle)
    }
}

/**
 * Returns the largest configured interval across all the given instances,
 * falling back to 20 for an instance where it is not enabled.
 */
fun getMaxIntervalForInstances(sdkInstances: Map<String, SdkInstance>): Long {
    // An empty map yields 0. An instance whose setting is disabled counts as 20.
    var maxInterval = 0L
    for (instance in sdkInstances.values) {
        maxInterval = maxOf(
            maxInterval,
            if (instance.initConfig.push.pushAmp.isEnabled) instance.initConfig.push.pushAmpInterval else 20L
        )
    }
    return maxInterval
}

fun hasNotificationChannel(context: Context, channelId: String?): Boolean {
    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // NotificationManager.getNotificationChannel() exists only from API 26 (O).
    return notificationManager.getNotificationChannel(channelId) != null
}

fun isPersistentNotification(notificationPayload: NotificationPayload, sdkInstance: SdkInstance): Boolean {
    // When this config flag is on, the sticky flag is ignored on API 30 (R) and below, so the
    // notification is never treated as persistent there.
    return if (sdkInstance.remoteConfig.stickyConfig.ignoreStickyBelowApi31 && apiLevel() <= Build.VERSION_CODES.R) {
        false
    } else {
        notificationPayload.baseRequest.isSticky
    }
}

fun isReNotifyPayload(payload: NotificationPayload): Boolean {
    return payload.pushPayload.getBoolean("moe_re_notify", false)
}

fun isReNotifyBundle(extras: Bundle): Boolean {
    return extras.getBoolean(
        "moe_re_notify",
        false
    )
}

/**
 * Method to check if the provided image url is valid
 * The Image URL should either be gif URL or a valid webp url
 */
@Suppress("TooGenericExceptionCaught")
fun isValidAnimatedImageUrl(url: String?): Boolean {
    return try {
        if (url.isNullOrBlank()) {
            false
        } else {
            // toURI() throws on a malformed URL, which leads to false. Only the path is checked,
            // so a query string does not hide the extension. "a/b.GIF?x=1" counts as a gif because
            // of the lowercasing.
            URL(url).toURI()
            when {
                URL(url).path.lowercase().endsWith(".gif") -> true
                URL(url).path.lowercase().endsWith(".webp") -> true
                else -> false
            }
        }
    } catch (e: Throwable) {
        Logger.log(1, e) {
            "PushBase_9.1.1_Utils isValidAnimatedImageFormat() : "
        }
        false
    }
}

/**
 * Checks whether the device OEM is blacklisted for GIF notifications.
 */
fun isOemBlackListedForGif(sdkInstance: SdkInstance): Boolean {
    val blackListedOems = sdkInstance.remoteConfig.gifConfig.blackListedOems
    // The manufacturer is uppercased with Locale.ROOT, so keys in the map must be uppercase to
    // match.
    val deviceManufacturer = getManufacturer().uppercase(Locale.ROOT)
    val deviceVersion = apiLevel()
    val disabledVersion = blackListedOems[deviceManufacturer]
    sdkInstance.logger.log {
        "PushBase_9.1.1_Utils isOEMBlackListedForGif() : deviceManufacturer=$deviceManufacturer, deviceVersion=$deviceVersion, blackListedOEMS: $blackListedOems"
    }
    // A value of -1 blocks the manufacturer on every API level. Any other value blocks only levels
    // below it: a manufacturer mapped to 30 is blocked on API 29 and allowed on 30. A manufacturer
    // missing from the map is never blocked.
    return disabledVersion != null && disabledVersion == -1
            || disabledVersion != null && deviceVersion < disabledVersion
}

/**
 * Adds the data present in Bundle as query parameters to the Uri.Builder.
 */
@Suppress("TooGenericExceptionCaught")
fun addPayloadToUri(uriBuilder: Uri.Builder, extras: Bundle) {
    try {
        if (extras.isEmpty) return
        for (key in extras.keySet()) {
            // Null values are skipped. Other values are added through toString().
            val value = extras[key]
            value?.let {
                uriBuilder.appendQueryParameter(key, value.toString())
            }
        }
    } catch (throwable: Throwable) {
        Logger.log(1, throwable) {
            "PushBase_9.1.1_Utils addPayloadToUri() : "
        }
    }
}

/**
 * Converts Bundle to JSON String
 * @param newBundle Bundle that needs to be converted
 * @return String JSONString of the Bundle
 */
@Suppress("TooGenericExceptionCaught")
fun convertBundleToJsonString(newBundle: Bundle): String {
    val jsonObject = JSONObject()
    for (key in newBundle.keySet()) {
        // Each key has its own catch, so one value that cannot be converted drops only that key.
        try {
            jsonObject.put(key, newBundle[key])
        } catch (throwable: Throwable) {
            Logger.log(1, throwable) {
                "PushBase_9.1.1_Utils convertBundleToJsonString() : "
            }
        }
    }
    return jsonObject.toString()
}

/**
 * Returns tag for the notification.
 *
 *
 * returns "notificationTag" if set.Otherwise returns a url friendly string from campaignId.
 *
 * @param notificationPayload payload containing the data.
 * @return Tag for notification.
 */
fun getNotificationTag(notificationPayload: NotificationPayload): String {
    val tagFromPayload = notificationPayload.baseRequest.notificationTag
    // Both a null tag and a blank tag fall back to the campaign id.
    return tagFromPayload.takeIf { !it.isNullOrBlank() }
        ?: getNotificationTagFromCampaignId(notificationPayload.campaignId)
}

/**
 * Returns a url friendly string from campaignId
 * to be used as tag.
 * @param campaignId as source for the tag.
 * @return filtered string to be used as tag
 */
fun getNotificationTagFromCampaignId(campaignId: String): String {
    // Every character outside A-Z, a-z and 0-9 is removed, so "abc_12-X" becomes "abc12X".
    val notificationTag = campaignId.replace("[^A-Za-z0-9]".toRegex(), "")
    Logger.log {
        "PushBase_9.1.1_Utils getNotificationTagFromCampaignId() : Campaign Id: $campaignId, Notification Tag : $notificationTag"
    }
    return notificationTag
}

/**
 * Post the notification to the tray
 */
fun postNotification(context: Context, notification: Notification, tag: String) {
    Logger.log {
        "PushBase_9.1.1_Utils postNotification(): Posting Notification With Tag: $tag"
    }
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Every notification is posted with the same id, so the tag alone decides whether it replaces
    // an existing one. To cancel it, pass this tag together with the same id.
    notificationManager.notify(tag, 17987, notification)
}

fun cancelNotification(context: Context, id: Int, notificationTag: String) {
    val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancel(notificationTag, id)
}

/**
 * Method to resize and return Landscape Bitmaps.
 */
@Suppress("TooGenericExceptionCaught")
fun scaleLandscapeBitmap(context: Context, originalBitmap: Bitmap?): Bitmap? {
    if (originalBitmap == null) return null
    var originalBitmapPlaceHolder: Bitmap? = originalBitmap
    try {
        if (originalBitmapPlaceHolder!!.width > originalBitmapPlaceHolder.height) {
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            // Integer arithmetic keeps the aspect ratio at screen width. A 1200x600 bitmap on a
            // 1080 px wide screen becomes 1080x540. Portrait and square bitmaps are returned
            // unchanged, and so is the original on any failure.
            val scaledHeight =
                screenWidth * originalBitmapPlaceHolder.height / originalBitmapPlaceHolder.width
            originalBitmapPlaceHolder =
                Bitmap.createScaledBitmap(
                    originalBitmapPlaceHolder,
                    screenWidth,
                    scaledHeight,
                    true
                )
        }
    } catch (throwable: Throwable) {
        Logger.log(1, throwable) {
            "PushBase_9.1.1_Utils scaleLandscapeBitmap() : "
        }
    }
    return originalBitmapPlaceHolder
}

/**
 * Adds the notification payload to the inbox storage if it is not
 * specified to skip the payload
 *
 * @param context application context
 * @param payload payload that needs to be saved
 */
@Suppress("TooGenericExceptionCaught")
fun addNotificationToInboxIfRequired(
    context: Context,
    sdkInstance: SdkInstance,
    payload: NotificationPayload
) {
    try {
        if (payload.baseRequest.skipInsertToInbox) {
            sdkInstance.logger.log {
                "PushBase_9.1.1_Utils addNotificationToInboxIfRequired() : Will not add notification to inbox. Skip enabled."
            }; return
        }
        // Errors are logged and never passed to the caller.
        PushInstanceProvider.getInboxStorageProvider(context, sdkInstance).addInboxData(payload)
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) {
            "PushBase_9.1.1_Utils addNotificationToInboxIfRequired() : "
        }
    }
}

/**
 * Saves the given notification payload to the storage of the instance.
 */
fun savePayloadToStorage(context: Context, sdkInstance: SdkInstance, payload: Bundle) {
    // Unlike the inbox insert above, this does not catch, so storage errors reach the caller.
    PushInstanceProvider.getInboxStorageProvider(context, sdkInstance).savePayload(payload)
}

/**
 * Deletes all the images / gif downloaded as part of the notification.
 *
 * @param context application context
 * @param payload payload for the current campaign
 * @param isNotificationClicked flag indicating whether notification is clicked
 *
 * Images are not deleted when a persistent notification is clicked.
 */
@Suppress("TooGenericExceptionCaught")
fun deleteCachedImages(
    context: Context,
    sdkInstance: SdkInstance,
    payload: Bundle,
    isNotificationClicked: Boolean
) {
    try {
        sdkInstance.logger.log {
            "PushBase_9.1.1_Utils deleteCachedImages(): Will try to delete cached images for the campaign. " +
                    "isNotificationClicked=$isNotificationClicked payload=$payload"
        }
        val notificationPayload = PayloadParser(sdkInstance).parsePayload(payload)
        // The campaign id names the image directory, so a blank id stops the method before
        // anything is deleted.
        if (notificationPayload.campaignId.isBlank()) {
            sdkInstance.logger.log {
                "PushBase_9.1.1_Utils deleteCachedImages(): Cannot proceed further campaignId is empty."
            }
            return
        }
        val isPersistentNotification = isPersistentNotification(notificationPayload, sdkInstance)
        // A clicked persistent notification stays in the tray, so its images are still needed.
        if (isPersistentNotification && isNotificationClicked) {
            sdkInstance.logger.log {
                "PushBase_9.1.1_Utils deleteCachedImages(): Deletion not required for persistent push notification clicked."
            }
            return
        }

        val fileManager = FileManager(context, sdkInstance)
        if (fileManager.checkFileExist(notificationPayload.campaignId)) {
            fileManager.deleteDirectory(notificationPayload.campaignId)
        }
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) {
            "PushBase_9.1.1_Utils deleteCachedImages() : "
        }
    }
}

/**
 * Asynchronously deletes all the images / gif downloaded as part of the notification.
 *
 * @param context application context
 * @param payload payload for the current campaign
 * @param isNotificationClicked flag indicating whether notification is clicked
 *
 * Images are not deleted when a persistent notification is clicked.
 */
@Suppress("TooGenericExceptionCaught")
fun deleteCachedImagesAsync(
    context: Context,
    sdkInstance: SdkInstance,
    payload: Bundle,
    isNotificationClicked: Boolean = false
) {
    try {
        // deleteCachedImages catches its own failures. This catch only covers scheduling the work.
        sdkInstance.taskHandler.post {
            deleteCachedImages(context, sdkInstance, payload, isNotificationClicked)
        }
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) {
            "PushBase_9.1.1_Utils deleteCachedImagesAsync() : "
        }
    }
}

@Suppress("TooGenericExceptionCaught")
fun clearData(context: Context, sdkInstance: SdkInstance) {
    try {
        sdkInstance.logger.log {
            "PushBase_9.1.1_Utils clearData() : "
        }
        // Both deletions share one try, so a failure here skips clearing the inbox.
        PushAmpRepositoryImpl.deleteAllNotificationPayload(context, sdkInstance)
        PushInstanceProvider.getInboxStorageProvider(context, sdkInstance).deleteAllInboxData()
    } catch (exception: Throwable) {
        sdkInstance.logger.log(1, exception) {
            "PushBase_9.1.1_Utils clearData() : "
        }
    }
}

/**
 * Cancels the snooze alarm
 * @param context android context
 */
@Suppress("TooGenericExceptionCaught")
fun cancelSnoozeAlarm(context: Context, sdkInstance: SdkInstance, bundle: Bundle) {
    sdkInstance.logger.log {
        "PushBase_9.1.1_Utils cancelSnoozeAlarm(): "
    }
    // Bundle.getInt() returns 0 when the key is missing, so alarm id 0 is cancelled in that case.
    // The same applies to the remind-later id below.
    cancelAlarm(context, sdkInstance, bundle, bundle.getInt("snooze_alarm_id"))
}

/**
 * Cancels the re-remindLater alarm
 * @param context android context
 */
@Suppress("TooGenericExceptionCaught")
fun cancelRemindLaterAlarm(context: Context, sdkInstance: SdkInstance, bundle: Bundle) {
    sdkInstance.logger.log {
        "PushBase_9.1.1_Utils cancelRemindLaterAlarm(): "
    }
    cancelAlarm(
        context,
        sdkInstance,
        bundle, bundle.getInt("remind_later_alarm_id")
    )
}

/**
 * Cancels the given alarm
 *
 * @param context android context
 * @param alarmId ID of the alarm that needs to be deleted
 */
fun cancelAlarm(context: Context, sdkInstance: SdkInstance, bundle: Bundle, alarmId: Int) {
    sdkInstance.logger.log {
        "PushBase_9.1.1_Utils cancelAlarm(): "
    }
    // The component, the action and the alarm id used as request code must match the ones the
    // alarm was scheduled with. Extras play no part in the match.
    val cancelIntent = Intent(context, MoEPushReceiver::class.java)
    cancelIntent.putExtras(bundle)
    cancelIntent.action = "MOE_ACTION_SHOW_NOTIFICATION"
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // The request code and the intent must match the ones used when the pending intent was created,
    // as compared by filterEquals().
    sdkInstance.logger.log {
        "PushBase_9.1.1_Utils cancelAlarm(): ${cancelIntent.extras}"
    }
    alarmManager.cancel(
        getPendingIntentBroadcast(
            context, alarmId, cancelIntent
        )
    )
}

@Suppress("TooGenericExceptionCaught")
fun notifyTokenAvailable(token: String, pushService: PushService, listeners: Set<TokenAvailableListener>) {
    // Listeners are always invoked on the main thread, after this method has returned.
    GlobalResources.getMainThreadHandler().post {
        try {
            for (listener in listeners) {
                // Each listener has its own catch, so one that throws does not stop the rest from
                // being notified.
                try {
                    listener.a(
                        TokenResult(token, pushService)
                    )
                } catch (throwable: Throwable) {
                    Logger.log(1, throwable) {
                        "PushBase_9.1.1_Utils notifyTokenAvailable() : "
                    }
                }
            }
        } catch (throwable: Throwable) {
            Logger.log(1, throwable) {
                "PushBase_9.1.1_Utils notifyTokenAvailable() : "
            }
        }
    }
}
