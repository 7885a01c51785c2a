package app.modules

import android.content.Context
import app.database.LocalDatabase
import app.model.ModuleInfo
import com.moengage.core.internal.model.SdkInstance

/**
 * What the core asks of the inbox module: its name and version, to move its data when storage
 * encryption is switched on, and to clear its data.
 */
interface InboxModuleHandler {

    fun getModuleInfo(): List<ModuleInfo>

    fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: LocalDatabase,
        encryptedDbAdapter: LocalDatabase
    )

    fun clearData(context: Context, sdkInstance: SdkInstance)
}
