/*
 * Syncs an instance's remote config. It posts the app id to config/<instanceId> under the
 * instance's base URI. On success it replaces the instance's RemoteConfig, then stores the raw
 * payload and the sync time through the meta handler. The Boolean result tells the caller whether
 * the config was synced.
 */
package config

import android.content.Context
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.RequestType
import network.ApiExecutor
import network.SuccessResponse
import org.json.JSONObject
import utils.CampaignPriorityHelper
import utils.RestRequestFactory

/**
 * Fetches the instance's remote config from the backend, applies it and stores it with the time
 * of the sync.
 */
class ConfigSyncer {

    private val tag = "Core_ConfigSyncer"

    fun syncConfig(context: Context, sdkInstance: SdkInstance): Boolean {
        val uri = RestRequestFactory.getBaseUriBuilder(sdkInstance)
            .appendEncodedPath("config")
            .appendEncodedPath(sdkInstance.instanceMeta.instanceId)
            .build()
        val request = RestRequestFactory.getRequestBuilder(uri, RequestType.POST, sdkInstance)
            .addBody(JSONObject().put("app_id", sdkInstance.instanceMeta.instanceId))
            .build()
        val response = ApiExecutor(request, sdkInstance).execute()
        // Any response other than success leaves the current remote config and the stored values
        // unchanged.
        if (response !is SuccessResponse) {
            sdkInstance.logger.log(1) { "$tag syncConfig() : config not synced" }
            return false
        }
        // Parsing comes before storing, so a payload that is not a JSON object throws here, and
        // neither the config nor the sync time is saved.
        sdkInstance.remoteConfig = RemoteConfig.fromJson(JSONObject(response.payload))
        val metaHandler = StorageProvider.getMetaHandler(context, sdkInstance)
        metaHandler.storeRemoteConfig(response.payload)
        metaHandler.storeLastSyncTime(CampaignPriorityHelper.currentTime())
        sdkInstance.logger.log { "$tag syncConfig() : synced" }
        return true
    }
}
