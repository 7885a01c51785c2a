package network

import android.net.Uri
import com.moengage.core.internal.rest.RequestType
import org.json.JSONObject

/**
 * One request to the backend, built by [RequestBuilder].
 */
class NetworkRequest(
    val uri: Uri,
    val requestType: RequestType,
    val headers: Map<String, String>,
    val body: JSONObject?
)
