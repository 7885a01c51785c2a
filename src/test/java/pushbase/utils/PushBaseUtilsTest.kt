/*
 * Tests the push helper functions in pushbase.utils under Robolectric, with a fresh SDK instance
 * for "app-push" in each test. The areas covered are URL and config rules, intent and notification
 * building, alarm cancelling, payload storage and image cache cleanup, and token listener
 * delivery. Each test calls the helpers directly and checks the Android shadows or the local
 * database for the effect.
 */
package pushbase.utils

import accessor.QueryParams
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import app.core.SdkInitializer
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.pushbase.activities.PushClickDialogTracker
import com.moengage.pushbase.activities.PushTracker
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.listener.TokenAvailableListener
import config.PushAmpConfig
import config.PushConfig
import config.RemoteConfig
import config.StorageConfig
import model.PushService
import model.TokenResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parser.PayloadParser
import storage.FileManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PushBaseUtilsTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var sdkInstance: SdkInstance

    @Before
    fun initialise() {
        sdkInstance = SdkInitializer.initialise(context, StorageConfig("app-push"))
    }

    private fun bundle(vararg values: Pair<String, String>) = Bundle().apply { values.forEach { putString(it.first, it.second) } }

    private fun payload(vararg values: Pair<String, String>) = PayloadParser(sdkInstance).parsePayload(bundle(*values))

    @Test
    fun configRules() {
        // The extension check ignores case and the query string: GIF and WebP pass, while PNG and
        // text that is not a URL fail.
        assertTrue(isValidAnimatedImageUrl("https://cdn.example.com/a/b.GIF?x=1"))
        assertTrue(isValidAnimatedImageUrl("https://cdn.example.com/b.webp"))
        assertFalse(isValidAnimatedImageUrl("https://cdn.example.com/b.png"))
        assertFalse(isValidAnimatedImageUrl("not a url"))

        val enabled = StorageConfig("b").apply { push = PushConfig(PushAmpConfig(true), 45) }
        val others = mapOf("a" to sdkInstance, "b" to SdkInstance(sdkInstance.instanceMeta, enabled, RemoteConfig()))
        // Returns the largest interval among the instances: the 45 from "b" beats the 20 that the
        // default instance gives, and an empty map gives 0.
        assertEquals(45L, getMaxIntervalForInstances(others))
        assertEquals(20L, getMaxIntervalForInstances(mapOf("a" to sdkInstance)))
        assertEquals(0L, getMaxIntervalForInstances(emptyMap()))

        // The tests run on API 35, above the API 30 limit of the sticky rule.
        assertTrue(isPersistentNotification(payload("sticky" to "true"), sdkInstance))
        assertFalse(isPersistentNotification(payload(), sdkInstance))

        val manufacturer = Build.MANUFACTURER.uppercase()
        // Replaces the instance's remote config so that the current manufacturer, upper-cased,
        // maps to the given level, then asks whether GIFs are blocked.
        fun blackListed(level: Int): Boolean {
            sdkInstance.remoteConfig = RemoteConfig.fromJson(JSONObject().put("gif_blacklisted_oems", JSONObject().put(manufacturer, level)))
            return isOemBlackListedForGif(sdkInstance)
        }
        // Level -1 blocks on every version; otherwise the device is blocked only while its SDK is
        // below the level, so on API 35 a level of 36 blocks and 35 does not.
        assertTrue(blackListed(-1))
        assertTrue(blackListed(Build.VERSION.SDK_INT + 1))
        assertFalse(blackListed(Build.VERSION.SDK_INT))
    }

    @Test
    fun intentsNotificationsAndAlarms() {
        val payload = bundle("campaign_id" to "c-1", "title" to "Sale", "message" to "Half price", "app_id" to "app-push")
        val tracker = createPushTrackerIntent(context, payload)
        assertEquals(PushTracker::class.java.name, tracker.component!!.className)
        // The tracker intent carries only NEW_TASK, while the dialog intent below also clears the
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, tracker.flags)
        // The payload bundle's fields are copied into the intent as extras.
        assertEquals("c-1", tracker.getStringExtra("campaign_id"))
        val dialog = createPushClickDialogIntent(context, payload)
        assertEquals(PushClickDialogTracker::class.java.name, dialog.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, dialog.flags)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertFalse(hasNotificationChannel(context, "engagement_default"))
        manager.createNotificationChannel(NotificationChannel("engagement_default", "Engagement", NotificationManager.IMPORTANCE_DEFAULT))
        assertTrue(hasNotificationChannel(context, "engagement_default"))
        // Posted under tag "c1". Cancelling with id 17987 and the same tag removes it and leaves
        // the shadow manager with no notifications.
        postNotification(context, Notification.Builder(context, "engagement_default").setContentTitle("Sale").build(), "c1")
        assertEquals(1, shadowOf(manager).size())
        cancelNotification(context, 17987, "c1")
        assertEquals(0, shadowOf(manager).size())

        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val snooze = Bundle(payload).apply { putInt("snooze_alarm_id", 12) }
        val alarm = Intent(context, MoEPushReceiver::class.java).setAction("MOE_ACTION_SHOW_NOTIFICATION")
        // The two alarms share one intent and differ only in request code, 12 and 13, so each
        // cancel call below matches just the one whose id it reads from its bundle.
        alarms.set(AlarmManager.RTC, 1_000, util.getPendingIntentBroadcast(context, 12, alarm))
        alarms.set(AlarmManager.RTC, 1_000, util.getPendingIntentBroadcast(context, 13, alarm))
        // A snooze_alarm_id of 12 cancels the first alarm; the second stays until
        // remind_later_alarm_id 13 cancels it.
        cancelSnoozeAlarm(context, sdkInstance, snooze)
        assertEquals(1, shadowOf(alarms).scheduledAlarms.size)
        cancelRemindLaterAlarm(context, sdkInstance, Bundle().apply { putInt("remind_later_alarm_id", 13) })
        assertEquals(0, shadowOf(alarms).scheduledAlarms.size)
    }

    /**
     * Counts rows by querying only the _id column.
     */
    private fun rows(database: app.database.LocalDatabase, table: String) =
        database.query(table, QueryParams(arrayOf("_id"))).use { it.count.toLong() }

    @Test
    fun storageAndCachedImages() {
        val database = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
        savePayloadToStorage(context, sdkInstance, bundle("campaign_id" to "c-1"))
        addNotificationToInboxIfRequired(context, sdkInstance, payload("campaign_id" to "c-1"))
        assertEquals(1L to 1L, rows(database, "PUSH_PAYLOADS") to rows(database, "INBOX"))
        // clearData empties both the push payload table and the inbox table.
        clearData(context, sdkInstance)
        assertEquals(0L to 0L, rows(database, "PUSH_PAYLOADS") to rows(database, "INBOX"))

        val images = File(FileManager(context, sdkInstance).root, "c-1").apply { mkdirs() }
        // With the last argument true the campaign's image folder is kept; with false it is
        // deleted.
        deleteCachedImages(context, sdkInstance, bundle("campaign_id" to "c-1", "sticky" to "true"), true)
        assertTrue(images.exists())
        deleteCachedImages(context, sdkInstance, bundle("campaign_id" to "c-1", "sticky" to "true"), false)
        assertFalse(images.exists())
    }

    @Test
    fun tokenListenersAreToldOnTheMainThread() {
        val told = mutableListOf<String>()
        val failing = object : TokenAvailableListener {
            override fun a(tokenResult: TokenResult) = throw IllegalStateException("listener failed")
        }
        val listener = object : TokenAvailableListener {
            override fun a(tokenResult: TokenResult) {
                told.add("${tokenResult.token} ${tokenResult.pushService} ${Looper.myLooper() == Looper.getMainLooper()}")
            }
        }
        // The failing listener comes first in the ordered set, yet the second listener is still
        // told. Nothing is delivered until the main looper runs, and delivery then happens on the
        // main thread.
        notifyTokenAvailable("token-1", PushService.FCM, linkedSetOf(failing, listener))
        assertEquals(emptyList<String>(), told)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("token-1 FCM true"), told)
    }
}
