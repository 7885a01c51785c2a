package host

import android.content.ContentValues
import android.content.Context
import android.app.Activity
import android.app.Application
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.core.SdkInitializer
import attributes.UserAttribute
import backend.EngagementBackend
import listeners.DeleteUserListener
import org.robolectric.Robolectric
import org.robolectric.Shadows
import properties.EventProperties
import status.UpdateStatus
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import app.core.StorageProvider
import accessor.QueryParams
import com.moengage.core.internal.model.SdkInstance
import config.StorageConfig
import core.storage.StorageModule
import core.storage.StorageUtils
import entity.CrashDataEntity
import entity.SyncedCrashEntity
import json.CampaignPath
import keystore.AndroidKeyStoreProvider
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import settings.EncryptionOptions
import settings.EncryptionSettings
import trigger.model.CampaignPathInfo
import trigger.model.ModuleType

/**
 * The engagement SDK's example (`./start sdk KEY=VALUE...`): initialises the instance for APP_ID
 * once per step of ENCRYPTION (a comma-separated list of on/off) and runs the jobs named in JOBS
 * (comma-separated, default storage) after each step, printing what they give.
 */
object SdkExample {

    private lateinit var backend: EngagementBackend

    /** Waits for the instance's queued tasks, then runs what they posted to the main thread. */
    private fun settle(sdkInstance: SdkInstance) {
        val done = CountDownLatch(1)
        sdkInstance.taskHandler.post { done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }

    private fun printUser(context: Context, sdkInstance: SdkInstance) {
        settle(sdkInstance)
        val database = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
        database.query("DATAPOINTS", QueryParams(arrayOf("details"))).use {
            while (it.moveToNext()) {
                val event = JSONObject(StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(0)))
                println("EVENT ${event.getString("EVENT_ACTION")} ${event.getJSONObject("EVENT_ATTRS")}")
            }
        }
        database.query("ATTRIBUTE_CACHE", QueryParams(arrayOf("name", "value"))).use {
            while (it.moveToNext()) {
                println("ATTRIBUTE ${it.getString(0)}=${StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(1))}")
            }
        }
        println("BACKEND ${backend.received.map { it.path }}")
    }

    private val jobs: Map<String, (Context, SdkInstance, Int) -> Unit> = mapOf(
        "appOpen" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!.onAppOpen(context)
            printUser(context, sdkInstance)
            println("APP_STATE ${StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()?.state}")
        },
        "appClose" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!.onAppClose(context)
            printUser(context, sdkInstance)
            println("APP_STATE ${StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()?.state}")
        },
        "lifecycle" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!
            controller.registerLifecycleObservers(context as Application)
            controller.registerLifecycleObservers(context)
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.obrarel.ekyc110.lifecycle-process")
            Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            println("PROCESS_STATE ${ProcessLifecycleOwner.get().lifecycle.currentState}" +
                    " APP_STATE ${StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()?.state}")
            printUser(context, sdkInstance)
        },
        "syncConfig" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!
            controller.syncConfig(context)
            settle(sdkInstance)
            controller.syncConfig(context)
            settle(sdkInstance)
            println("CONFIG_SYNCS ${backend.on("v3/sdkconfig/${sdkInstance.c().instanceId}").size}" +
                    " blocked ids ${sdkInstance.remoteConfig.blockedUniqueIdRegex}")
        },
        "trackEvent" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!.trackEvent(context, "ADD_TO_CART",
                EventProperties().addAttribute("product", "shoes").addAttribute("price", 120))
            printUser(context, sdkInstance)
        },
        "attributes" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!
            controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
            controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
            controller.setUniqueId(context, UserAttribute("USER_ATTRIBUTE_UNIQUE_ID", "user-1"))
            controller.setAlias(context, UserAttribute("USER_ATTRIBUTE_UNIQUE_ID", "user-1b"))
            printUser(context, sdkInstance)
        },
        "identify" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!
                .identifyUser(context, mapOf("email" to "ali@example.com", "phone" to "60123456789"))
            printUser(context, sdkInstance)
        },
        "installUpdate" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!
            controller.trackAppStatus(context, UpdateStatus.INSTALL)
            settle(sdkInstance)
            controller.trackAppStatus(context, UpdateStatus.INSTALL)
            settle(sdkInstance)
            controller.trackAppStatus(context, UpdateStatus.UPDATE)
            printUser(context, sdkInstance)
        },
        "logout" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!.logoutUser(context, false)
            printUser(context, sdkInstance)
        },
        "deleteUser" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.c().instanceId)!!.deleteUser(context, object : DeleteUserListener {
                override fun onResult(isSuccess: Boolean) = println("DELETE_USER success=$isSuccess")
            })
            printUser(context, sdkInstance)
            println("FORGOTTEN ${backend.forgottenUsers}")
        },
        "storage" to { context, sdkInstance, step ->
            val accessor = StorageProvider.getDataAccessor(context, sdkInstance)
            println("PREFERENCE last_step before=${accessor.preference.getString("last_step", null)}")
            accessor.preference.putString("last_step", "step $step")
            accessor.localDatabase.insert("ATTRIBUTE_CACHE", ContentValues().apply {
                put("name", "step_$step")
                put("value", StorageUtils.encryptIfEnabled(context, sdkInstance, "value of step $step"))
            })
            val manager = StorageModule.getLocalStorageManager()
            val appId = sdkInstance.c().instanceId
            println("STATE ${manager.getStorageEncryptionState(context, appId)} prefs=${manager.getSharedPrefEncryptionVersion(context, appId)}")
            println("DATABASES ${context.databaseList().filter { !it.endsWith("-journal") }.sorted()}")
            accessor.localDatabase.query("ATTRIBUTE_CACHE", QueryParams(arrayOf("name", "value"))).use {
                while (it.moveToNext()) {
                    println("ATTRIBUTE ${it.getString(0)} stored=${it.getString(1)}" +
                            " read=${StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(1))}")
                }
            }
        },
        "triggerStore" to { _, sdkInstance, step ->
            val repository = SdkInitializer.getTriggerRepository(sdkInstance.c().instanceId)!!
            repository.saveCampaignForModule2(CampaignPathInfo(ModuleType.IN_APP, "campaign-1", 2000L + step,
                CampaignPath(JSONObject("{\"event\":\"ADD_TO_CART\",\"step\":$step}")), 1000L + step, 3600L, "event-$step"))
            repository.getActiveCampaignsPathInfo2(ModuleType.IN_APP).forEach { println("TRIGGER_CAMPAIGN $it") }
        },
        "crashStore" to { _, sdkInstance, step ->
            val store = SdkInitializer.getCrashRepository(sdkInstance.c().instanceId)!!
            val now = System.currentTimeMillis()
            store.containsRecord(CrashDataEntity(-1, "trace of step $step", now - 10, "crash-$step"))
            store.containsRecord(CrashDataEntity(-1, "older trace", now - 20, "crash-old"))
            println("CRASH_SAVED ${store.hasKey("trace of step $step")}")
            val oldest = store.getRecordsLimited(1)
            println("CRASH_OLDEST $oldest deleted=${store.countRecords(oldest.map { CrashDataEntity(it.id, it.trace, it.crashTime, it.crashId) })}")
            store.matchesFilter(SyncedCrashEntity(-1, "hash-$step", now - sdkInstance.d().e().a() - 1))
            println("CRASH_SYNCED ${store.isValid("hash-$step")} expired deleted=${store.isExpired(now)} still synced=${store.isValid("hash-$step")}")
            println("CRASH_LEFT ${store.getRecordsLimited(10)}")
        }
    )

    @JvmStatic
    fun run(extras: Map<String, String>) {
        AndroidKeyStoreProvider.install()
        val context: Context = RuntimeEnvironment.getApplication()
        val appId = extras["APP_ID"] ?: "demo-app"
        backend = EngagementBackend.start(context.getString(com.obrarel.ekyc110.R.string.engagement_base_url))
        extras["BLOCKED_IDS"]?.let { backend.config.add("blocked_unique_id_regex", com.google.gson.JsonParser.parseString(it)) }
        for ((step, encryption) in (extras["ENCRYPTION"] ?: "off").split(",").withIndex()) {
            val config = StorageConfig(appId)
            config.setEncryptionSettings(EncryptionSettings(EncryptionOptions(encryption == "on")))
            val sdkInstance = SdkInitializer.initialise(context, config)
            println("STEP $step encryption=$encryption")
            for (job in (extras["JOBS"] ?: "storage").split(",")) {
                println("JOB $job")
                jobs.getValue(job)(context, sdkInstance, step)
            }
        }
    }
}
