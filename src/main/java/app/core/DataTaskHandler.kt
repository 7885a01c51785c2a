package app.core

import android.content.Context
import app.database.LocalDatabase
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.RequestType
import helper.CoreHelper
import listeners.DeleteUserListener
import network.ApiExecutor
import network.SuccessResponse
import org.json.JSONObject
import utils.CoreUtils
import utils.RestRequestFactory

/**
 * Storage work that involves the backend: deleting the user.
 */
class DataTaskHandler(private val sdkInstance: SdkInstance) {

    private val tag = "Core_DataTaskHandler"

    /**
     * Asks the backend to forget the user; once it has, every stored row of the instance is
     * deleted. The listener is told the outcome on the main thread.
     */
    fun deleteUser(context: Context, listener: DeleteUserListener) {
        val accessor = StorageProvider.getDataAccessor(context, sdkInstance)
        val uri = RestRequestFactory.getBaseUriBuilder(sdkInstance).appendEncodedPath("user/delete").build()
        val body = JSONObject()
            .put("app_id", sdkInstance.instanceMeta.instanceId)
            .put("unique_id", CoreHelper.uniqueId(context, sdkInstance) ?: JSONObject.NULL)
        val response = ApiExecutor(
            RestRequestFactory.getRequestBuilder(uri, RequestType.POST, sdkInstance).addBody(body).build(), sdkInstance
        ).execute()
        val isSuccess = response is SuccessResponse
        if (isSuccess) {
            LocalDatabase.TABLES.filter { it.isCoreTable }.forEach { accessor.localDatabase.delete(it.name, null) }
            SdkInitializer.getInboxHandler(sdkInstance.instanceMeta.instanceId)?.clearData(context, sdkInstance)
        }
        sdkInstance.logger.log { "$tag deleteUser() : success = $isSuccess" }
        CoreUtils.runOnMainThread { listener.onResult(isSuccess) }
    }
}
