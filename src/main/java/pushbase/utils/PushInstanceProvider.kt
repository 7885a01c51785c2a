package pushbase.utils

import android.content.Context
import com.moengage.core.internal.model.SdkInstance

/**
 * The push module's storage of an instance.
 */
object PushInstanceProvider {

    fun getInboxStorageProvider(context: Context, sdkInstance: SdkInstance): PushLocalStorage =
        PushLocalStorage(context.applicationContext, sdkInstance)
}
