package storage

import android.content.Context
import com.moengage.core.internal.model.SdkInstance
import java.io.File

/**
 * The instance's files (images of a campaign are kept in a folder named by its campaign id).
 */
class FileManager(context: Context, sdkInstance: SdkInstance) {

    val root = File(context.filesDir, "engagement_${sdkInstance.instanceMeta.instanceId}")

    fun checkFileExist(directoryName: String): Boolean = File(root, directoryName).exists()

    fun deleteDirectory(directoryName: String): Boolean = File(root, directoryName).deleteRecursively()
}
