package media

import android.content.Context
import android.net.Uri
import com.moengage.core.internal.model.SdkInstance
import java.io.File

/**
 * The address a campaign's video plays from: an http(s) or content address as it is, a local
 * file (a path or file:// address) when it exists; otherwise none.
 */
class VideoUriResolver(private val context: Context, private val sdkInstance: SdkInstance) {
    fun resolve(url: String, campaignId: String): Uri? {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            "http", "https", "content", "android.resource" -> uri
            else -> File(if (uri.scheme == "file") uri.path ?: "" else url).takeIf { it.isFile }?.let { Uri.fromFile(it) }
        }.also { sdkInstance.logger.log { "InApp_VideoUriResolver resolve() : $campaignId $url -> $it" } }
    }
}
