package utils

import android.net.Uri
import com.moengage.core.internal.model.SdkInstance
import com.moengage.core.internal.rest.RequestType
import network.RequestBuilder

/**
 * Requests to the backend at the instance's base URL (the engagement_base_url setting unless the
 * init config gives one), carrying the app id.
 */
object RestRequestFactory {

    fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder = Uri.parse(sdkInstance.initConfig.baseUrl).buildUpon()

    fun getRequestBuilder(
        uri: Uri,
        requestType: RequestType,
        sdkInstance: SdkInstance,
        networkConfig: Any? = null,
        interceptorRequestHandlers: Map<String, Any> = emptyMap(),
        flag: Boolean = false
    ): RequestBuilder {
        return RequestBuilder(uri, requestType).addHeader("App-Id", sdkInstance.instanceMeta.instanceId)
    }
}
