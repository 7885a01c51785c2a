/*
 * Runs one backend call synchronously on the calling thread. It opens a connection to the
 * request's address and copies the method, headers and optional JSON body onto it. A 2xx status
 * becomes a SuccessResponse and any other status becomes an ErrorResponse with that code. Any
 * exception, such as a timeout or an unreachable host, is logged and turned into
 * ErrorResponse(-100, ""), so callers get an answer instead of an exception.
 */
package network

import com.moengage.core.internal.model.SdkInstance
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends a [NetworkRequest] over HttpURLConnection and reads the answer.
 */
class ApiExecutor(private val request: NetworkRequest, private val sdkInstance: SdkInstance) {

    private val tag = "Core_ApiExecutor"

    fun execute(): ApiResponse {
        return try {
            val connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = request.requestType.name
            // Connecting and reading each get ten seconds; running over either one throws and ends
            // in the -100 answer.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            request.body?.let {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { stream -> stream.write(it.toString().toByteArray()) }
            }
            val code = connection.responseCode
            // A non-2xx body is read from errorStream, which may be null; the body is then the
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() } ?: ""
            connection.disconnect()
            sdkInstance.logger.log { "$tag execute() : ${request.uri.path} answered $code" }
            if (code in 200..299) SuccessResponse(body) else ErrorResponse(code, body)
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag execute() : ${request.uri.path}" }
            ErrorResponse(-100, "")
        }
    }
}
