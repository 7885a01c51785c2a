package com.moengage.core.internal.data.reports.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.InstanceRegistry
import app.sync.CampaignRepository
import app.sync.SyncManager
import app.sync.SyncTrigger

/**
 * The data sync WorkManager runs: sends every instance's data for the trigger it was scheduled
 * with. A failed app-close sync schedules the fallback sync; a periodic sync schedules the next.
 */
class DataSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val syncType = inputData.getString("sync_type") ?: return Result.failure()
        val trigger = SyncTrigger.valueOf(inputData.getString("trigger_point") ?: return Result.failure())
        var isSynced = true
        for ((_, instance) in InstanceRegistry.getAllInstances()) {
            isSynced = SyncManager.syncData(applicationContext, instance, trigger) && isSynced
        }
        val repository = CampaignRepository()
        if (!isSynced && syncType == "SYNC_TYPE_APP_BACKGROUND_SYNC") {
            repository.scheduleAppCloseSync(applicationContext, "SYNC_TYPE_APP_BACKGROUND_FALLBACK_SYNC")
        }
        if (syncType == "SYNC_TYPE_PERIODIC_BACKGROUND_SYNC") {
            repository.scheduleBackgroundSyncIfRequired(applicationContext, syncType)
        }
        return Result.success()
    }
}
