package app.core

import android.app.Application
import android.content.Context
import app.inapp.evaluator.InAppController
import app.inapp.evaluator.InAppModuleProvider
import com.obrarel.ekyc110.R
import com.moengage.core.internal.model.SdkInstance
import config.RemoteConfig
import config.StorageConfig
import app.modules.InboxModuleHandler
import core.storage.EncryptionHandler
import inbox.core.InboxHandler
import crash.storage.CrashTrackerLocalRepositoryImpl
import model.InstanceMeta
import org.json.JSONObject
import trigger.repository.TriggerRepositoryImpl
import trigger.storage.LocalRepositoryImpl
import java.util.concurrent.ConcurrentHashMap

/**
 * Starts the SDK for one app id: creates its instance with the given config, registers it, sets
 * up its storage and creates its modules (the inbox module before the storage, which it helps
 * migrate; the in-app module last, which registers its triggered campaigns with the trigger engine). Initialising the same app id again replaces them.
 */
object SdkInitializer {

    private val inboxHandlers = ConcurrentHashMap<String, InboxModuleHandler>()
    private val coreControllers = ConcurrentHashMap<String, CoreController>()
    private val triggerRepositories = ConcurrentHashMap<String, TriggerRepositoryImpl>()
    private val crashRepositories = ConcurrentHashMap<String, CrashTrackerLocalRepositoryImpl>()

    @JvmStatic
    @JvmOverloads
    fun initialise(context: Context, config: StorageConfig, isDefaultInstance: Boolean = true): SdkInstance {
        val appContext = context.applicationContext
        if (config.baseUrl == null) config.baseUrl = appContext.getString(R.string.engagement_base_url)
        val sdkInstance = SdkInstance(InstanceMeta(config.appId, isDefaultInstance), config, RemoteConfig())
        InstanceRegistry.addInstance(sdkInstance)
        inboxHandlers[config.appId] = InboxHandler()
        EncryptionHandler(appContext, sdkInstance).setUpStorage()

        val dataAccessor = StorageProvider.getDataAccessor(appContext, sdkInstance)
        StorageProvider.getMetaHandler(appContext, sdkInstance).getRemoteConfig()?.let {
            sdkInstance.remoteConfig = RemoteConfig.fromJson(JSONObject(it))
        }
        val coreController = CoreController(sdkInstance)
        coreControllers[config.appId] = coreController
        coreController.registerLifecycleObservers(appContext as Application)
        triggerRepositories[config.appId] =
            TriggerRepositoryImpl(sdkInstance, LocalRepositoryImpl(appContext, dataAccessor, sdkInstance))
        crashRepositories[config.appId] = CrashTrackerLocalRepositoryImpl(appContext, dataAccessor, sdkInstance)
        val inApp = InAppController(appContext, sdkInstance)
        InAppModuleProvider.setModule(sdkInstance, inApp)
        inApp.start()
        return sdkInstance
    }

    /** The inbox module of the instance of [appId]. */
    fun getInboxHandler(appId: String): InboxModuleHandler? = inboxHandlers[appId]

    /** The core operations of the instance of [appId]. */
    fun getCoreController(appId: String): CoreController? = coreControllers[appId]

    /** The trigger campaign store of the instance of [appId]. */
    internal fun getTriggerRepository(appId: String): TriggerRepositoryImpl? = triggerRepositories[appId]

    /** The in-app module of the instance of [appId]. */
    internal fun getInAppModule(appId: String): InAppController? =
        InstanceRegistry.getAllInstances()[appId]?.let { InAppModuleProvider.moduleFor(it) }

    /** The crash store of the instance of [appId]. */
    fun getCrashRepository(appId: String): CrashTrackerLocalRepositoryImpl? = crashRepositories[appId]
}
