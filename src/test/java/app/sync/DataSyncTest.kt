/*
 * Checks how closing the app after one tracked event either sends the data at once or schedules a
 * background sync. The events go to a local engagement backend started at the app's base URL
 * resource. closeAppAfterAnEvent sets up an instance with the given sync configuration, tracks
 * ADD_TO_CART, closes the app and waits on the instance's task handler. The other helpers read
 * WorkManager's unique work by name, that work's stored WorkSpec, and the event names the backend
 * received. setUp resets WorkManager before each test so each test sees only the work it
 * schedules.
 */
package app.sync

import android.os.Looper
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec
import app.core.SdkInitializer
import app.core.StorageProvider
import backend.EngagementBackend
import com.obrarel.ekyc110.R
import config.DataSyncConfig
import config.StorageConfig
import host.SdkExample
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import properties.EventProperties
import java.time.Duration
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DataSyncTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: EngagementBackend

    @Before
    fun setUp() {
        // A fresh app: WorkManager starts again from the app's configuration.
        WorkManagerImpl.setDelegate(null)
        // Cancelling and then pruning, each waited on, removes pending and finished work so no
        // unique work from an earlier test is found by name here.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        WorkManager.getInstance(context).pruneWork().result.get()
        SdkExample.online(context)
        backend = EngagementBackend.start(context.getString(R.string.engagement_base_url))
    }

    private fun closeAppAfterAnEvent(dataSync: DataSyncConfig) {
        val config = StorageConfig("app-1")
        config.dataSync = dataSync
        val sdkInstance = SdkInitializer.initialise(context, config)
        val controller = SdkInitializer.getCoreController("app-1")!!
        controller.trackEvent(context, "ADD_TO_CART", EventProperties())
        controller.onAppClose(context)
        // Each round posts a marker task to the instance's task handler and blocks until it has
        // run, so the work queued by the close goes ahead of the assertions.
        repeat(3) {
            val done = java.util.concurrent.CountDownLatch(1)
            sdkInstance.taskHandler.post { done.countDown() }
            done.await()
        }
    }

    private fun works(tag: String): List<WorkInfo> = WorkManager.getInstance(context).getWorkInfosForUniqueWork(tag).get()

    /**
     * Reads the stored WorkSpec on a separate single-thread executor and blocks for it;
     * WorkSpec.initialDelay is in milliseconds.
     */
    private fun spec(work: WorkInfo): WorkSpec = Executors.newSingleThreadExecutor().submit<WorkSpec> {
        WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(work.id.toString())
    }.get()

    private fun sentEvents() = backend.events.map { it.get("event").asString }

    @Test
    fun instantSyncSendsTheEventsAtOnce() {
        closeAppAfterAnEvent(DataSyncConfig(isInstantSyncOnAppClose = true))
        // Instant sync sends both the tracked event and the close event right away, leaves no rows
        // in DATA_POINTS or BATCHES, and schedules no background sync work.
        assertEquals(listOf("ADD_TO_CART", "APP_CLOSE"), sentEvents())
        val database = StorageProvider.getDataAccessor(context, app.core.InstanceRegistry.getAllInstances()["app-1"]!!).localDatabase
        assertEquals(0, listOf("DATA_POINTS", "BATCHES").sumOf { database.query(it, accessor.QueryParams(arrayOf("_id"))).use { c -> c.count } })
        assertEquals(emptyList<WorkInfo>(), works("SYNC_TYPE_APP_BACKGROUND_SYNC"))
    }

    @Test
    fun appCloseSchedulesOneDelayedSyncThatWorkManagerRuns() {
        // appCloseSyncDelay 5 enqueues one unique work. A second close through CampaignRepository
        // replaces it, so the first work id is gone and a single ENQUEUED work remains with a
        // 5_000 ms delay, a connected-network constraint and the APP_BACKGROUND trigger point.
        // Nothing is sent before the work runs.
        closeAppAfterAnEvent(DataSyncConfig(appCloseSyncDelay = 5))
        val first = works("SYNC_TYPE_APP_BACKGROUND_SYNC").single()
        CampaignRepository().onAppClose(context)
        val scheduled = works("SYNC_TYPE_APP_BACKGROUND_SYNC").single()
        assertEquals(null, WorkManager.getInstance(context).getWorkInfoById(first.id).get())
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.state)
        val spec = spec(scheduled)
        assertEquals(5_000L, spec.initialDelay)
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
        assertEquals("APP_BACKGROUND", spec.input.getString("trigger_point"))
        assertEquals(emptyList<String>(), sentEvents())
        assertEquals(emptyList<WorkInfo>(), works("SYNC_TYPE_PERIODIC_BACKGROUND_SYNC"))

        // Until WorkManager has run the work; the bound is far above its time.
        val end = System.currentTimeMillis() + 600_000
        // Each round moves the main looper forward one second of virtual time and sleeps 100 ms of
        // real time so WorkManager's threads can run. The loop ends when every matching work is
        // finished or ten minutes have passed.
        while (!works("SYNC_TYPE_APP_BACKGROUND_SYNC").all { it.state.isFinished } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(100)
        }
        assertEquals(listOf("ADD_TO_CART", "APP_CLOSE"), sentEvents())
    }

    @Test
    fun fallbackAndPeriodicSyncsAreScheduledWithTheirDelays() {
        // A periodicSyncInterval of 1800 shows up as a 1_800_000 ms initial delay, so the interval
        // is in seconds.
        closeAppAfterAnEvent(DataSyncConfig(isPeriodicSyncEnabled = true, periodicSyncInterval = 1800))
        val periodic = spec(works("SYNC_TYPE_PERIODIC_BACKGROUND_SYNC").single())
        assertEquals(1_800_000L, periodic.initialDelay)
        assertEquals("APP_BACKGROUND_PERIODIC_FLUSH", periodic.input.getString("trigger_point"))

        // The fallback sync gets a 1_200_000 ms delay, twenty minutes, and its own trigger point.
        CampaignRepository().scheduleAppCloseSync(context, "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC")
        val fallback = spec(works("SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC").single())
        assertEquals(1_200_000L, fallback.initialDelay)
        assertEquals("APP_BACKGROUND_FALLBACK", fallback.input.getString("trigger_point"))
    }
}
