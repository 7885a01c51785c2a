package network

import android.net.Uri
import com.moengage.core.internal.rest.RequestType
import org.json.JSONObject

/**
 * Builds a [NetworkRequest]: a JSON body and headers on top of the address and method.
 */
class RequestBuilder(private val uri: Uri, private val requestType: RequestType) {

    private val headers = LinkedHashMap<String, String>()
    private var body: JSONObject? = null

    fun addBody(body: JSONObject): RequestBuilder {
        this.body = body
        return this
    }

    fun setConfig(config: config.RequestConfig): RequestBuilder = this

    fun addHeader(name: String, value: String): RequestBuilder {
        headers[name] = value
        return this
    }

    fun build(): NetworkRequest = NetworkRequest(uri, requestType, headers, body)
}
