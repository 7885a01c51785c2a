package app.core

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import app.sync.SyncManager
import app.sync.SyncTrigger
import helper.CoreHelper
import properties.EventProperties

/**
 * The user's session: logging out tracks the logout, sends the tracked data first when asked to,
 * and forgets the user's attributes.
 */
class SessionHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_SessionHandler"

    fun logout(context: Context, triggerBulkDataSync: Boolean) {
        sdkInstance.logger.log { "$tag logout() : bulk sync = $triggerBulkDataSync" }
        CoreHelper(sdkInstance).trackEvent(context, "LOGOUT", EventProperties().addAttribute("type", "manual"))
        if (triggerBulkDataSync) SyncManager.syncData(context, sdkInstance, SyncTrigger.LOGOUT)
        val database = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
        database.delete("ATTRIBUTES", null)
        database.delete("DEVICE_ATTRIBUTES", null)
    }
}
