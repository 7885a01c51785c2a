package host

import android.content.ContentValues
import android.content.Context
import app.core.SdkInitializer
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

    private val jobs: Map<String, (Context, SdkInstance, Int) -> Unit> = mapOf(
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
