package tracking

import android.content.Context
import app.core.SdkInitializer
import app.core.StorageProvider
import app.sync.CampaignRepository
import com.moengage.core.internal.model.SdkInstance
import helper.CoreHelper
import properties.EventProperties
import session.AppState
import session.SessionRecord
import utils.CampaignPriorityHelper
import utils.DateUtils

/**
 * App open and close: each is recorded as the app state; an open syncs the config when it is due,
 * a close is tracked as the app's exit and sends or schedules the data sync.
 */
class AppStateHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_AppStateHandler"

    fun onAppOpen(context: Context) {
        sdkInstance.logger.log { "$tag onAppOpen() : " }
        record(context, AppState.FOREGROUND)
        SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)?.syncConfig(context)
    }

    fun onAppClose(context: Context) {
        sdkInstance.logger.log { "$tag onAppClose() : " }
        record(context, AppState.BACKGROUND)
        CoreHelper(sdkInstance).trackEvent(context, "APP_CLOSE", EventProperties())
        CampaignRepository().onAppClose(context)
    }

    private fun record(context: Context, state: AppState) {
        StorageProvider.getMetaHandler(context, sdkInstance)
            .storeSessionRecord(SessionRecord(state, DateUtils.isoTime(CampaignPriorityHelper.currentTime())))
    }
}
