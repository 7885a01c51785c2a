/*
 * Covers the inbox through the push path: payload bundles are parsed and added to the inbox,
 * InboxProcessor fetches, counts and clicks messages, and the inbox handler clears them. Clicks
 * are tracked as data points written on the instance's task handler, so events waits for that
 * handler before reading. A second test switches one app id from plain to encrypted storage and
 * checks that the inbox rows move into the encrypted database.
 */
package inbox.core

import accessor.QueryParams
import android.os.Bundle
import android.os.Looper
import app.core.SdkInitializer
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance
import config.StorageConfig
import inbox.core.model.InboxMessage
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parser.PayloadParser
import pushbase.utils.addNotificationToInboxIfRequired
import settings.EncryptionOptions
import settings.EncryptionSettings
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class InboxTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * One processor serves both tests; it receives the context and the instance on each call.
     */
    private val processor = InboxProcessor()

    @Before
    fun installKeystore() = AndroidKeyStoreProvider.install()

    /** Each test has its own app id: the inbox keeps one repository per app id for the process. */
    private fun initialise(appId: String, encrypted: Boolean): SdkInstance {
        val config = StorageConfig(appId)
        config.encryptionSettings = EncryptionSettings(EncryptionOptions(encrypted))
        return SdkInitializer.initialise(context, config)
    }

    private fun push(sdkInstance: SdkInstance, campaignId: String, tag: String, vararg extras: Pair<String, String>) {
        val bundle = Bundle().apply {
            putString("campaign_id", campaignId)
            putString("inbox_tag", tag)
            extras.forEach { putString(it.first, it.second) }
        }
        // Extra pairs go into the bundle as strings next to the campaign id and the inbox tag.
        addNotificationToInboxIfRequired(context, sdkInstance, PayloadParser(sdkInstance).parsePayload(bundle))
    }

    private fun events(sdkInstance: SdkInstance): List<JSONObject> {
        val done = CountDownLatch(1)
        sdkInstance.taskHandler.post { done.countDown() }
        // Waits without a timeout for a marker task, so earlier tracking work on the handler has
        // run first; if the handler never runs the marker, the test hangs.
        done.await()
        StorageProvider.getDataAccessor(context, sdkInstance).localDatabase.query("DATA_POINTS", QueryParams(arrayOf("details"))).use {
            return generateSequence { if (it.moveToNext()) JSONObject(it.getString(0)) else null }.toList()
        }
    }

    @Test
    fun messagesAreFetchedCountedClickedAndCleared() {
        val sdkInstance = initialise("app-inbox", false)
        push(sdkInstance, "c-1", "offers", "gKey" to "group-1", "moe_cid_attr" to "{\"coupon\":\"SAVE5\"}")
        push(sdkInstance, "c-2", "offers")
        push(sdkInstance, "c-3", "general")
        // skip_inbox set to true keeps c-4 out of the inbox, so three messages remain.
        push(sdkInstance, "c-4", "general", "skip_inbox" to "true")

        // Sorted because the fetch order is not part of what is checked.
        assertEquals(listOf("c-1", "c-2", "c-3"), processor.fetchMessages(context, sdkInstance).inboxMessages.map { it.campaignId }.sorted())
        val offers = processor.fetchMessages(context, sdkInstance, "offers").inboxMessages
        assertEquals(listOf("c-1", "c-2"), offers.map { it.campaignId }.sorted())
        assertEquals(3L, processor.getUnClickedMessageCount(context, sdkInstance))

        processor.trackMessageClicked(context, sdkInstance, offers.single { it.campaignId == "c-1" })
        // This message has id -1 and was never stored. The unclicked count drops only for c-1, and
        // this click records no data point, since events finds exactly one.
        processor.trackMessageClicked(context, sdkInstance, InboxMessage(-1, "c-9", "general", false, 0, JSONObject()))
        assertEquals(2L, processor.getUnClickedMessageCount(context, sdkInstance))
        val click = events(sdkInstance).single()
        assertEquals("NOTIFICATION_CLICKED_MOE", click.getString("event"))
        val attributes = click.getJSONObject("attributes")
        // The click attributes come out in insertion order: the campaign id, "inbox", the coupon
        // value taken from the moe_cid_attr JSON and the gKey value.
        assertEquals(listOf("c-1", "inbox", "SAVE5", "group-1"), attributes.keys().asSequence().map { attributes.get(it) }.toList())
        assertEquals(true, processor.fetchMessages(context, sdkInstance, "offers").inboxMessages.single { it.campaignId == "c-1" }.isClicked)

        SdkInitializer.getInboxHandler("app-inbox")!!.clearData(context, sdkInstance)
        assertEquals(emptyList<InboxMessage>(), processor.fetchMessages(context, sdkInstance).inboxMessages)
        // Runs any work left on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun inboxMovesIntoTheEncryptedDatabase() {
        push(initialise("app-migrated", false), "c-1", "offers")
        val encrypted = initialise("app-migrated", true)
        // The same app id, initialised again with encryption, finds the message that was pushed
        // while storage was plain.
        assertEquals(listOf("c-1"), processor.fetchMessages(context, encrypted).inboxMessages.map { it.campaignId })
        StorageProvider.getDataAccessor(context, encrypted).localDatabase.query("INBOX", QueryParams(arrayOf("msg"))).use {
            it.moveToFirst()
            // The stored msg column no longer contains the campaign id in readable form.
            assertFalse(it.getString(0).contains("c-1"))
        }
        assertFalse(context.databaseList().contains("MOEInteractions"))
    }
}
