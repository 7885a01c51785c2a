/*
 * When the app goes to the background, either has every registered instance sync right away on its
 * own task handler or queues a delayed WorkManager job, and then checks whether a periodic
 * background sync should also be queued. onAppClose is the entry point, and every scheduling path
 * ends in scheduleDataSending. That method puts the sync tag and trigger name, plus any extras,
 * into the worker's input and enqueues one unique job per tag that needs a network connection.
 */
package app.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.core.InstanceRegistry
import app.executor.Job
import app.model.SyncMeta
import app.utils.InstanceMaps
import com.moengage.core.internal.data.reports.work.DataSyncWorker
import com.moengage.core.internal.logger.Logger
import java.util.concurrent.TimeUnit

internal class CampaignRepository() {

    private val tag = TAG_PREFIX

    private val lock = Any()

    fun syncInstantlyOnAppClose(context: Context) {
        Logger.log { "$tag instantAppCloseDataSync() : syncing data instantly, scheduling app close sync not required" }
        for ((_, instance) in InstanceRegistry.getAllInstances()) {
            // Hands the sync job to the instance's own executor
            instance.taskHandler.submitTask(
                Job("TAG_APP_CLOSE_SYNC", true) {
                    // The job receives the application context rather than the context passed in.
                    SyncManager.syncData(context.applicationContext, instance, SyncTrigger.APP_BACKGROUND)
                }
            )
        }
    }


    fun onAppClose(context: Context) {
        // The lock keeps concurrent app-close calls from interleaving the instant-or-scheduled
        // choice with the periodic scheduling that follows it.
        synchronized(lock) {
            Logger.log { "$tag onAppClose() : " }
            if (InstanceMaps.shouldSyncOnAppCloseInstantly(InstanceRegistry.getAllInstances())) {
                syncInstantlyOnAppClose(context)
            } else {
                scheduleAppCloseSync(context, "SYNC_TYPE_APP_BACKGROUND_SYNC")
            }
            scheduleBackgroundSyncIfRequired(context, "SYNC_TYPE_PERIODIC_BACKGROUND_SYNC")
        }
    }


    fun scheduleAppCloseSync(context: Context, syncType: String) {
        Logger.log { "$tag scheduleAppCloseSync() : Sync Type - $syncType" }
        // Any other syncType yields null, so nothing is scheduled. The fallback type always waits
        // a fixed 1200 seconds.
        val syncMeta: SyncMeta? = when (syncType) {
            "SYNC_TYPE_APP_BACKGROUND_SYNC" -> SyncMeta(
                delaySeconds = InstanceMaps.getAppCloseSyncDelay(InstanceRegistry.getAllInstances()),
                tag = "SYNC_TYPE_APP_BACKGROUND_SYNC",
                trigger = SyncTrigger.APP_BACKGROUND
            )
            "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC" -> SyncMeta(
                delaySeconds = 1200L,
                tag = "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC",
                trigger = SyncTrigger.APP_BACKGROUND_FALLBACK
            )
            else -> null
        }
        if (syncMeta != null) {
            scheduleDataSending(context, syncMeta)
        }
    }

    /**
     * The interval becomes the initial delay of a one-time request, not a repeating schedule.
     */
    private fun schedulePeriodicBackgroundSync(context: Context, interval: Long, syncType: String) {
        Logger.log { "$tag scheduleBackgroundSync() : Scheduling background sync, type: $syncType" }
        scheduleDataSending(
            context,
            SyncMeta(interval, syncType, SyncTrigger.APP_BACKGROUND_PERIODIC_FLUSH)
        )
    }

    fun scheduleDataSending(context: Context, syncMeta: SyncMeta) {
        try {
            Logger.log { "$tag scheduleDataSending() : Sync Meta $syncMeta" }
            val builder = Data.Builder()
                .putString("sync_type", syncMeta.tag)
                .putString("trigger_point", syncMeta.trigger.name)
            // Extras are added after sync_type and trigger_point, so an extra with either key
            // overwrites that value.
            if (syncMeta.extras.isNotEmpty()) {
                builder.putAll(syncMeta.extras)
            }
            val request = OneTimeWorkRequest.Builder(DataSyncWorker::class.java)
                .addTag(syncMeta.tag)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(syncMeta.delaySeconds, TimeUnit.SECONDS)
                .setInputData(builder.build())
                .build()
            // REPLACE cancels any pending job with the same tag and starts the delay again. For
            // example, two app closes 10 seconds apart leave one job, counted from the second
            // close.
            WorkManager.getInstance(context).enqueueUniqueWork(syncMeta.tag, ExistingWorkPolicy.REPLACE, request)
        } catch (t: Throwable) {
            // Failures are only logged, and the caller gets no signal that nothing was enqueued.
            Logger.log(1, t) { "$tag scheduleDataSending() : " }
        }
    }

    fun scheduleBackgroundSyncIfRequired(context: Context, syncType: String) {
        Logger.log { "$tag scheduleBackgroundSyncIfRequired() : SyncType: $syncType" }
        // The interval is looked up per syncType, and nothing is scheduled unless background sync
        // is enabled for the registered instances.
        if (InstanceMaps.isBackgroundSyncEnabled(InstanceRegistry.getAllInstances())) {
            schedulePeriodicBackgroundSync(
                context,
                InstanceMaps.getBackgroundSyncInterval(InstanceRegistry.getAllInstances(), syncType),
                syncType
            )
        }
    }

    companion object {
        private const val TAG_PREFIX = "Core_SyncHandler"
    }
}
