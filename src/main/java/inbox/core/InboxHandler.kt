/*
 * Connects the inbox module to the SDK's module handler. It reports the module's name and version,
 * and passes migration between the unencrypted and encrypted databases to MigrationTask. It also
 * clears the data of the instance's cached inbox repository.
 */
package inbox.core

import android.content.Context
import app.database.LocalDatabase
import app.model.ModuleInfo
import app.modules.InboxModuleHandler
import com.moengage.core.internal.model.SdkInstance
import inbox.core.storage.MigrationTask

internal class InboxHandler : InboxModuleHandler {

    private val tag = "InboxCore_4.1.0_InboxHandlerImpl"

    override fun getModuleInfo(): List<ModuleInfo> {
        return listOf(
            ModuleInfo(
                "inbox-core",
                "4.1.0"
            )
        )
    }

    override fun onDatabaseMigration(
        context: Context,
        unencryptedSdkInstance: SdkInstance,
        encryptedSdkInstance: SdkInstance,
        unencryptedDbAdapter: LocalDatabase,
        encryptedDbAdapter: LocalDatabase
    ) {
        MigrationTask(
            context, unencryptedSdkInstance, encryptedSdkInstance,
            unencryptedDbAdapter, encryptedDbAdapter
        ).migrate()
    }

    override fun clearData(context: Context, sdkInstance: SdkInstance) {
        // Any Throwable is caught and logged at level 1, so a failed clear never reaches the
        // caller.
        try {
            sdkInstance.logger.log { "$tag clearData() : " }
            InboxRepositoryCache.getRepository(context, sdkInstance).clearData()
        } catch (throwable: Throwable) {
            sdkInstance.logger.log(1, throwable) { "$tag clearData() : " }
        }
    }
}
