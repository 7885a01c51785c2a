/*
 * Clears an instance's stored push payloads by deleting from PUSH_PAYLOADS with no where clause,
 * returning the count the delete reports.
 */
package pushamp

import android.content.Context
import app.core.StorageProvider
import com.moengage.core.internal.model.SdkInstance

/**
 * The push payloads an instance kept.
 */
object PushAmpRepositoryImpl {

    fun deleteAllNotificationPayload(context: Context, sdkInstance: SdkInstance): Int =
        StorageProvider.getDataAccessor(context, sdkInstance).localDatabase.delete("PUSH_PAYLOADS", null)
}
