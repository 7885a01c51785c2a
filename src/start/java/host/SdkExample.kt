/*
 * Drives the engagement SDK under Robolectric with a local backend, printing one tagged line per
 * observation so runs can be compared. run marks the network validated, starts the backend at the
 * app's configured base URL, then for each comma-separated ENCRYPTION value builds a
 * StorageConfig, initialises an instance and runs each named job with the context, instance and
 * step index. Jobs read the backend and videoPath fields that run sets, so run must come first.
 * settle is how jobs wait for background work: printUser and printInApp call it before reading
 * storage or shown views. A job name is looked up in jobs first, then in inAppJobs, and an unknown
 * name throws.
 */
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
import config.DataSyncConfig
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

    /**
     * Assigned only in run; a job or printUser reached before run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backend: EngagementBackend
    /**
     * Relative, so videoNudge resolves it against the working directory; run replaces it when the
     * VIDEO extra is given.
     */
    private var videoPath = "samples/recording.mp4"

    /** The device's network is up and validated, as WorkManager's network constraint needs. */
    @JvmStatic
    fun online(context: Context) {
        // The !! throws at once if the service is missing rather than failing later inside
        // WorkManager.
        val connectivity = context.getSystemService(android.net.ConnectivityManager::class.java)!!
        // A new capabilities object starts empty, so both capabilities below must be added before
        // it counts as usable internet.
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        Shadows.shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Attaches the capabilities to whatever network the shadow reports as active.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Waits for the instance's queued tasks, then runs what they posted to the main thread. */
    private fun settle(sdkInstance: SdkInstance) {
        // One count: the marker task below releases it.
        val done = CountDownLatch(1)
        // The marker is queued behind the tasks already on the handler, so the wait below ends
        // when the handler gets to it.
        sdkInstance.taskHandler.post { done.countDown() }
        // The boolean result is ignored: after ten seconds the method goes on even if the marker
        // never ran.
        done.await(10, TimeUnit.SECONDS)
        // Runs main-thread messages that the background tasks posted, such as callbacks.
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Prints every stored data point, every stored attribute and the request paths the backend
     * received, after letting queued work finish.
     */
    private fun printUser(context: Context, sdkInstance: SdkInstance) {
        settle(sdkInstance)
        val database = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
        // use closes the cursor even if a row fails; each details value is decrypted when
        // encryption is on and must be JSON with event and attributes keys, or JSONObject throws.
        database.query("DATA_POINTS", QueryParams(arrayOf("details"))).use {
            while (it.moveToNext()) {
                val event = JSONObject(StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(0)))
                println("EVENT ${event.getString("event")} ${event.getJSONObject("attributes")}")
            }
        }
        // Attribute values are printed after decryption, so the output reads the same whether the
        // step stored them encrypted or not.
        database.query("ATTRIBUTES", QueryParams(arrayOf("name", "value"))).use {
            while (it.moveToNext()) {
                println("ATTRIBUTE ${it.getString(0)}=${StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(1))}")
            }
        }
        // Paths in arrival order, so duplicates show repeated requests.
        println("BACKEND ${backend.received.map { it.path }}")
    }

    /**
     * Jobs keyed by the names accepted in JOBS; the third argument is the step index from run,
     * used by the jobs that write per-step data.
     */
    private val jobs: Map<String, (Context, SdkInstance, Int) -> Unit> = mapOf(
        "appOpen" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!.onAppOpen(context)
            printUser(context, sdkInstance)
            // The safe call prints null when no session record exists yet.
            println("APP_STATE ${StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()?.state}")
        },
        "appClose" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!.onAppClose(context)
            printUser(context, sdkInstance)
            println("APP_STATE ${StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()?.state}")
        },
        "lifecycle" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!
            // The same object is passed under two static types, so Kotlin picks the overload for
            // each from the declared type; the cast throws if the context is not an Application.
            controller.registerLifecycleObservers(context as Application)
            controller.registerLifecycleObservers(context)
            // Starts the provider that initialises ProcessLifecycleOwner, so the process lifecycle
            // follows the activity built next.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.obrarel.ekyc110.lifecycle-process")
            // setup takes the activity through create, start and resume; pause and stop then move
            // the app out of the foreground.
            Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
            // Advances the main looper's clock by one second so delayed lifecycle messages posted
            // after stop get to run before the state is read.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
            println("PROCESS_STATE ${ProcessLifecycleOwner.get().lifecycle.currentState}" +
                    " APP_STATE ${StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()?.state}")
            printUser(context, sdkInstance)
        },
        "syncConfig" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!
            // Called twice with a settle after each so the second call sees what the first stored;
            // CONFIG_SYNCS counts backend requests on the instance's config path, showing whether
            // the second call reached the backend.
            controller.syncConfig(context)
            settle(sdkInstance)
            controller.syncConfig(context)
            settle(sdkInstance)
            println("CONFIG_SYNCS ${backend.on("config/${sdkInstance.instanceMeta.instanceId}").size}" +
                    " blocked ids ${sdkInstance.remoteConfig.blockedUniqueIdRegex}")
        },
        "trackEvent" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!.trackEvent(context, "ADD_TO_CART",
                EventProperties().addAttribute("product", "shoes").addAttribute("price", 120))
            // printUser settles first, so the event written by the queued track task is in the
            // table.
            printUser(context, sdkInstance)
        },
        "attributes" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!
            // The same attribute is set twice so the output shows how a repeated identical value
            // is stored and sent.
            controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
            controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
            // A unique id is set and then changed through setAlias, whose value differs from the
            // first.
            controller.setUniqueId(context, UserAttribute("unique_id", "user-1"))
            controller.setAlias(context, UserAttribute("unique_id", "user-1b"))
            printUser(context, sdkInstance)
        },
        "identify" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!
                .identifyUser(context, mapOf("email" to "ali@example.com", "phone" to "60123456789"))
            // Two identity fields in one call.
            printUser(context, sdkInstance)
        },
        "installUpdate" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!
            // INSTALL is reported twice with a settle between, then UPDATE, so the output shows
            // how a repeated install and a later update are recorded.
            controller.trackAppStatus(context, UpdateStatus.INSTALL)
            settle(sdkInstance)
            controller.trackAppStatus(context, UpdateStatus.INSTALL)
            settle(sdkInstance)
            controller.trackAppStatus(context, UpdateStatus.UPDATE)
            printUser(context, sdkInstance)
        },
        "logout" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!.logoutUser(context, false)
            // printUser after logout shows which stored events and attributes remain.
            printUser(context, sdkInstance)
        },
        "sync" to { context, sdkInstance, _ ->
            val controller = SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!
            // An event is tracked and then the app closes, so the close path finds data waiting to
            // sync.
            controller.trackEvent(context, "ADD_TO_CART", EventProperties().addAttribute("price", 120))
            controller.onAppClose(context)
            // Settled twice: tasks run during the first wait may queue further tasks behind the
            // first marker, and the second marker waits for those.
            settle(sdkInstance)
            settle(sdkInstance)
            // Events the backend has received before any scheduled work runs.
            println("BACKEND_EVENTS ${backend.events.map { it.get("event").asString }}")
            val workManager = androidx.work.WorkManager.getInstance(context)
            // Prints the state of each work item under both unique names; an unused name prints
            // nothing.
            for (tag in listOf("SYNC_TYPE_APP_BACKGROUND_SYNC", "SYNC_TYPE_PERIODIC_BACKGROUND_SYNC")) {
                workManager.getWorkInfosForUniqueWork(tag).get().forEach { println("WORK $tag ${it.state}") }
            }
            // Lets the scheduled work's delay pass; WorkManager then runs it.
            for (i in 0 until 60) {
                // Each pass moves the main looper clock on one second and sleeps 200 ms of real
                // time so WorkManager's threads can run, for at most 60 passes.
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
                Thread.sleep(200)
                // all is true on an empty list, so with no work under this name the loop stops
                // after the first pass.
                if (workManager.getWorkInfosForUniqueWork("SYNC_TYPE_APP_BACKGROUND_SYNC").get().all { it.state.isFinished }) break
            }
            // Final state of each item, followed by the events the backend now holds.
            workManager.getWorkInfosForUniqueWork("SYNC_TYPE_APP_BACKGROUND_SYNC").get().forEach { println("WORK after delay ${it.state}") }
            println("BACKEND_EVENTS ${backend.events.map { it.get("event").asString }}")
        },
        "inbox" to { context, sdkInstance, _ ->
            for ((campaign, tag) in listOf("c-1" to "offers", "c-2" to "offers", "c-3" to "general")) {
                // Three payloads, two tagged offers and one general, so fetching by tag must
                // return only the first two.
                val payload = android.os.Bundle().apply {
                    putString("campaign_id", campaign)
                    putString("inbox_tag", tag)
                    putString("moe_cid_attr", "{\"coupon\":\"SAVE5\"}")
                }
                // Each payload is parsed by the instance's parser before being offered to the
                // inbox.
                pushbase.utils.addNotificationToInboxIfRequired(context, sdkInstance, parser.PayloadParser(sdkInstance).parsePayload(payload))
            }
            val processor = inbox.core.InboxProcessor()
            println("INBOX all=${processor.fetchMessages(context, sdkInstance).inboxMessages}")
            val offers = processor.fetchMessages(context, sdkInstance, "offers").inboxMessages
            // Lists the offers campaign ids and the unclicked count before any click.
            println("INBOX offers=${offers.map { it.campaignId }} unclicked=${processor.getUnClickedMessageCount(context, sdkInstance)}")
            // Only the first offers message is clicked, so the unclicked count should fall by at
            // most one.
            offers.firstOrNull()?.let {
                processor.trackMessageClicked(context, sdkInstance, it)
                println("INBOX clicked ${it.campaignId} unclicked=${processor.getUnClickedMessageCount(context, sdkInstance)}")
            }
            printUser(context, sdkInstance)
            // clearData goes through the instance's inbox handler; the fetch after it shows what
            // is left.
            SdkInitializer.getInboxHandler(sdkInstance.instanceMeta.instanceId)!!.clearData(context, sdkInstance)
            println("INBOX after clear=${processor.fetchMessages(context, sdkInstance).inboxMessages}")
        },
        "push" to { context, sdkInstance, _ ->
            val payload = android.os.Bundle().apply {
                // A single payload with title, message and an action list feeds every check in
                // this job.
                putString("campaign_id", "summer_sale-1")
                putString("title", "Summer sale")
                putString("message", "Half price today")
                putString("moe_action", "{\"actions\":[{\"type\":\"call\"}]}")
            }
            // Reads the actions straight from the bundle, without parsing the payload.
            println("PUSH actions=${pushbase.utils.getActionsFromBundle(payload)}")
            println("PUSH tag=${pushbase.utils.getNotificationTag(parser.PayloadParser(sdkInstance).parsePayload(payload))}")
            // The safe call prints null when the intent has no component.
            println("PUSH tracker intent=${pushbase.utils.createPushTrackerIntent(context, payload).component?.className}")
            // Delivering the show action to the receiver is what may post a notification.
            com.moengage.pushbase.internal.MoEPushReceiver().onReceive(context, android.content.Intent("MOE_ACTION_SHOW_NOTIFICATION").putExtras(payload))
            val manager = context.getSystemService(android.app.NotificationManager::class.java)!!
            // The shadow manager keeps every posted notification, so this lists their titles from
            // the extras.
            println("PUSH shown=${Shadows.shadowOf(manager).allNotifications.map { it.extras.getString(android.app.Notification.EXTRA_TITLE) }}")
            // The listener's single method is a; it prints the token and the push service it came
            // with.
            pushbase.utils.notifyTokenAvailable("token-1", model.PushService.FCM, setOf(object : com.moengage.pushbase.listener.TokenAvailableListener {
                override fun a(tokenResult: model.TokenResult) = println("PUSH token ${tokenResult.token} from ${tokenResult.pushService}")
            }))
            // Runs listener callbacks that were posted to the main thread.
            Shadows.shadowOf(Looper.getMainLooper()).idle()
        },
        "deleteUser" to { context, sdkInstance, _ ->
            SdkInitializer.getCoreController(sdkInstance.instanceMeta.instanceId)!!.deleteUser(context, object : DeleteUserListener {
                // Prints only when the SDK calls back, which may come after the lines printed
                // below.
                override fun onResult(isSuccess: Boolean) = println("DELETE_USER success=$isSuccess")
            })
            printUser(context, sdkInstance)
            // Users the backend has recorded as deleted.
            println("FORGOTTEN ${backend.forgottenUsers}")
        },
        "storage" to { context, sdkInstance, step ->
            val accessor = StorageProvider.getDataAccessor(context, sdkInstance)
            // Shows the value written by the previous step, or null on the first step, so the
            // output reveals whether preferences survive re-initialising with a different
            // encryption setting.
            println("PREFERENCE last_step before=${accessor.preference.getString("last_step", null)}")
            // Each step overwrites the same key with its own number.
            accessor.preference.putString("last_step", "step $step")
            // Adds one row per step, named step_N; the value is encrypted only when the step has
            // encryption on.
            accessor.localDatabase.insert("ATTRIBUTES", ContentValues().apply {
                put("name", "step_$step")
                put("value", StorageUtils.encryptIfEnabled(context, sdkInstance, "value of step $step"))
            })
            val manager = StorageModule.getLocalStorageManager()
            val appId = sdkInstance.instanceMeta.instanceId
            // Encryption state and shared preference encryption version for this app id after this
            // step's initialise.
            println("STATE ${manager.getStorageEncryptionState(context, appId)} prefs=${manager.getSharedPrefEncryptionVersion(context, appId)}")
            // Journal files are left out and the names sorted so output does not depend on listing
            // order.
            println("DATABASES ${context.databaseList().filter { !it.endsWith("-journal") }.sorted()}")
            // Rows from every step so far: stored is the raw column and read is after
            // decryptIfEnabled, so rows written under another step's setting show how they read
            // now.
            accessor.localDatabase.query("ATTRIBUTES", QueryParams(arrayOf("name", "value"))).use {
                while (it.moveToNext()) {
                    println("ATTRIBUTE ${it.getString(0)} stored=${it.getString(1)}" +
                            " read=${StorageUtils.decryptIfEnabled(context, sdkInstance, it.getString(1))}")
                }
            }
        },
        "triggerStore" to { _, sdkInstance, step ->
            val repository = SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId)!!
            // The campaign id stays fixed while the step number offsets the numeric fields, the
            // path JSON and the last string, so each step writes a different record for the same
            // campaign.
            repository.saveCampaignForModule(CampaignPathInfo(ModuleType.IN_APP, "campaign-1", 2000L + step,
                CampaignPath(JSONObject("{\"event\":\"ADD_TO_CART\",\"step\":$step}")), 1000L + step, 3600L, "event-$step"))
            // Prints every active in-app record after the save.
            repository.getActiveCampaignsPathInfo(ModuleType.IN_APP).forEach { println("TRIGGER_CAMPAIGN $it") }
        },
        "crashStore" to { _, sdkInstance, step ->
            val store = SdkInitializer.getCrashRepository(sdkInstance.instanceMeta.instanceId)!!
            // Every time in this job is taken relative to one reading of the clock.
            val now = System.currentTimeMillis()
            // Called with two entities dated now-10 and now-20 ms, so the older trace one has the
            // earlier time.
            store.containsRecord(CrashDataEntity(-1, "trace of step $step", now - 10, "crash-$step"))
            store.containsRecord(CrashDataEntity(-1, "older trace", now - 20, "crash-old"))
            // Looks up the first entity by its trace text.
            println("CRASH_SAVED ${store.hasKey("trace of step $step")}")
            val oldest = store.getRecordsLimited(1)
            // The records from getRecordsLimited(1) are rebuilt as new entities with the same id,
            // trace, time and crash id before countRecords, whose result is printed as deleted.
            println("CRASH_OLDEST $oldest deleted=${store.countRecords(oldest.map { CrashDataEntity(it.id, it.trace, it.crashTime, it.crashId) })}")
            // Its time lies one ms beyond the synced crash retention from the remote config.
            store.matchesFilter(SyncedCrashEntity(-1, "hash-$step", now - sdkInstance.remoteConfig.retentionConfig.syncedCrashRetention - 1))
            // The template is evaluated left to right, so isValid is read before and after
            // isExpired(now).
            println("CRASH_SYNCED ${store.isValid("hash-$step")} expired deleted=${store.isExpired(now)} still synced=${store.isValid("hash-$step")}")
            // Up to ten records remain for inspection.
            println("CRASH_LEFT ${store.getRecordsLimited(10)}")
        }
    )

    /** The in-app campaigns the backend serves: triggered HTML, a nudge, an expired and a push opt-in one. */
    private fun serveInApp() {
        // now plus 86,400,000 ms, one day ahead, used as the expiry for campaigns meant to stay
        // live; expired uses 1000, and broken has only an id.
        val day = 86_400_000L + System.currentTimeMillis()
        // Throws if the text is not a JSON object.
        fun json(text: String) = com.google.gson.JsonParser.parseString(text).asJsonObject
        // Meta with a sync interval and no minimum delay, listing campaigns of different types and
        // expiries.
        backend.inAppMeta = json("""{"sync_interval": 900, "min_delay_btw_inapps": 0, "campaigns": [
            {"campaign_id": "welcome", "campaign_name": "Welcome", "expiry_time": $day, "inapp_type": "HTML",
             "trigger": {"event_name": "ADD_TO_CART"}, "delay": 0, "delivery": {"fc": {"count": 2}}},
            {"campaign_id": "nudge", "expiry_time": $day, "inapp_type": "NATIVE", "type": "NON_INTRUSIVE",
             "position": "TOP", "display": {"rules": {"screen_names": ["android.app.Activity"]}}},
            {"campaign_id": "expired", "expiry_time": 1000, "inapp_type": "NATIVE"},
            {"campaign_id": "opt-in", "expiry_time": $day, "inapp_type": "NATIVE", "campaign_type": "PUSH_OPT_IN"},
            {"campaign_id": "broken"}]}""")
        // Full payloads for welcome and nudge; no other campaign in the meta has one.
        backend.campaignPayloads["welcome"] = json("""{"campaign_id": "welcome", "inapp_type": "HTML",
            "payload": "<html><body>Welcome</body></html>"}""")
        backend.campaignPayloads["nudge"] = json("""{"campaign_id": "nudge", "inapp_type": "NATIVE",
            "type": "NON_INTRUSIVE", "position": "TOP", "primary_container": {"widgets": []}}""")
        // A test campaign served separately from the meta list.
        backend.testCampaigns["test-1"] = json("""{"campaign_id": "test-1", "inapp_type": "NATIVE",
            "primary_container": {"widgets": []}}""")
    }

    /** The user is on the app: an activity of it is on show (and the device has a WebView). */
    private fun onApp(context: Context) {
        // Reports a WebView to the package manager, so an HTML campaign is not refused for lack of
        // one.
        Shadows.shadowOf(context.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_WEBVIEW, true)
        // Builds an activity only when none is current, so repeated calls do not stack activities.
        if (com.moengage.inapp.internal.InAppDisplayState.instance.getCurrentActivity() == null) Robolectric.buildActivity(Activity::class.java).setup()
    }

    /**
     * Prints each shown view's campaign id with the class name of what holds it, after settling.
     */
    private fun printInApp(sdkInstance: SdkInstance) {
        settle(sdkInstance)
        val module = app.inapp.evaluator.InAppModuleProvider.moduleFor(sdkInstance)
        // Kept as campaign id and class name pairs so the output shows which kind of view each
        // campaign used.
        println("INAPP_SHOWN ${module.viewHandler.shown.map { "${it.campaignId()}:${it.javaClass.simpleName}" }}")
    }

    /**
     * In-app jobs, reached only for names that jobs does not contain.
     */
    private val inAppJobs = mapOf<String, (Context, SdkInstance, Int) -> Unit>(
        "inAppMeta" to { context, sdkInstance, _ ->
            serveInApp()
            // serveInApp must run first so the sync finds campaigns.
            app.inapp.evaluator.InAppModuleProvider.moduleFor(sdkInstance).syncMeta(context)
            val repository = app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance)
            val config = repository.syncConfig()
            // The safe calls print null when no config is stored.
            println("INAPP_META synced=${repository.isMetaSynced()} sync_interval=${config?.syncInterval} min_delay=${config?.minDelayBetweenInApps}")
            // Shows which campaigns the sync stored, with their template and trigger type.
            repository.getCampaigns().forEach { println("INAPP_CAMPAIGN ${it.campaignMeta().campaignId()} ${it.campaignMeta().templateType()} trigger=${it.campaign.trigger?.type}") }
            // Trigger records the in-app sync wrote.
            SdkInitializer.getTriggerRepository(sdkInstance.instanceMeta.instanceId)!!.getActiveCampaignsPathInfo(ModuleType.IN_APP)
                .forEach { println("TRIGGER_CAMPAIGN ${it.campaignId} ${it.path}") }
            // Also prints anything shown as a result of the sync.
            printInApp(sdkInstance)
        },
        "inAppEvaluate" to { context, sdkInstance, _ ->
            onApp(context)
            val repository = app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance)
            // Evaluates every stored campaign against the repository's global state with null as
            // the third argument.
            val eligible = app.inapp.evaluator.CampaignEvaluator(sdkInstance)
                .evaluateCampaignList(repository.getCampaigns(), repository.globalState(), null, context)
            println("INAPP_ELIGIBLE ${eligible.map { it.campaignMeta().campaignId() }}")
            val logger = app.inapp.evaluator.InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)
            // Logged failure reasons for every stored campaign, eligible or not.
            repository.getCampaigns().forEach { println("INAPP_NOT_SHOWN ${it.campaignMeta().campaignId()} ${logger.failuresOf(it.campaignMeta().campaignId())}") }
        },
        "inAppTrigger" to { context, sdkInstance, _ ->
            onApp(context)
            // Raises the trigger event with an item attribute while an activity is on show.
            SdkInitializer.getInAppModule(sdkInstance.instanceMeta.instanceId)!!.triggeredInAppHandler
                .showTriggeredInAppIfPossible(trigger.TriggerEventData("ADD_TO_CART", JSONObject().put("item", "book")))
            printInApp(sdkInstance)
        },
        "inAppFetch" to { context, sdkInstance, _ ->
            val repository = app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance)
            // missing has no served payload, so it exercises the error branch.
            for (id in listOf("welcome", "nudge", "missing")) {
                val result = repository.fetchCampaign(context, id)
                // Any result that is not a SuccessResult is cast to ErrorResult; another result
                // type would throw.
                println("INAPP_PAYLOAD $id " + if (result is common.SuccessResult) result.data else "error ${(result as common.ErrorResult).responseData?.code}")
            }
            // Test campaigns print the error message instead of the code.
            for (id in listOf("test-1", "missing")) {
                val result = repository.fetchTestCampaign(context, id)
                println("INAPP_TEST_PAYLOAD $id " + if (result is common.SuccessResult) result.data else "error ${(result as common.ErrorResult).message}")
            }
        },
        "inAppStats" to { context, sdkInstance, _ ->
            val result = app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance).sendStats(context)
            // Prints the result type and the stats the backend received.
            println("INAPP_STATS ${result.javaClass.simpleName} ${backend.inAppStats}")
        },
        "testInApp" to { context, sdkInstance, _ ->
            onApp(context)
            // Replaces the test campaign served by serveInApp with one that has an expiry a day
            // ahead, a category and a position.
            backend.testCampaigns["test-1"] = com.google.gson.JsonParser.parseString("""{"campaign_id": "test-1",
                "expiry_time": ${System.currentTimeMillis() + 86_400_000}, "inapp_type": "NATIVE", "type": "NON_INTRUSIVE",
                "position": "TOP", "category": "general", "primary_container": {"widgets": []}}""").asJsonObject
            val helper = inapp.test.TestInAppEventHelper
            // Tracked before the test session starts; the line below shows whether it was kept.
            helper.trackShowNudge(sdkInstance, model.InAppPosition.TOP)
            settle(sdkInstance)
            println("TEST_INAPP_EVENTS before the session ${app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance).getTestInAppEvents().map { it.eventName }}")
            // Called before and after fetching test-1 so the output differs by whether a test
            // campaign is available.
            app.inapp.evaluator.InAppModuleProvider.moduleFor(sdkInstance).showTestInApp(context)
            app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance).fetchTestCampaign(context, "test-1")
            app.inapp.evaluator.InAppModuleProvider.moduleFor(sdkInstance).showTestInApp(context)
            // One event of each helper kind, ending with the activity launch.
            helper.trackInAppShown(sdkInstance, "another-campaign")
            helper.trackSessionChanged(sdkInstance)
            helper.trackShowInAppCalled(sdkInstance)
            helper.trackShowNudge(sdkInstance, model.InAppPosition.BOTTOM)
            helper.trackDeliveryFailure(sdkInstance, "IMP_SCREEN_CHANGED", "test-1")
            helper.trackCampaignEvaluationSuccess(sdkInstance, mapOf("test-1" to trigger.TriggerEventData("ADD_TO_CART")), context)
            helper.trackConditionEvaluationFailure(sdkInstance, mapOf("test-1" to trigger.TriggerEventData("ADD_TO_CART",
                JSONObject().put("item", "book"))), context)
            helper.trackActivityLaunch(context)
            // Half a second of real time for work not on the instance's handler, then a settle.
            Thread.sleep(500)
            settle(sdkInstance)
            println("TEST_INAPP_EVENTS ${app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance).getTestInAppEvents().map { it.eventName }}")
            val testInApp = inapp.test.TestInAppHelper(sdkInstance)
            // Uploads the batched events; the line below lists each batch's event names.
            testInApp.batchAndSyncData(context)
            println("TEST_INAPP_UPLOADED ${backend.testInAppEvents.map { batch -> batch.getAsJsonArray("events").map { it.asJsonObject.get("event_name").asString } }}")
            // Ends the session as expired; the second upload line shows what that sync added.
            testInApp.syncAndTerminateSession(context, session.SessionTerminationMeta(session.SessionTerminationType.SESSION_EXPIRED))
            settle(sdkInstance)
            println("TEST_INAPP_UPLOADED ${backend.testInAppEvents.map { batch -> batch.getAsJsonArray("events").map { it.asJsonObject.get("event_name").asString } }}")
            // Prints the stored test session after termination.
            println("TEST_INAPP_SESSION ${app.inapp.evaluator.InAppModuleProvider.repository(sdkInstance).getTestInAppSession()}")
        },
        "videoNudge" to { context, sdkInstance, _ ->
            val video = java.io.File(videoPath).absoluteFile
            // The data source is keyed by this URI, so metadata added here is what the shadow
            // retriever returns when the video at this path is opened.
            val uri = android.net.Uri.fromFile(video)
            val source = org.robolectric.shadows.util.DataSource.toDataSource(context, uri)
            // Width, height and audio are registered for the file, since the shadow knows nothing
            // about the file's contents.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480")
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640")
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes")
            // A bottom nudge allowed in every orientation.
            val payload = model.NonIntrusivePayload("video", "Video", "NON_INTRUSIVE", enums.Orientation.values().toSet(), null, model.InAppPosition.BOTTOM, null)
            // Builds one video view for each display size so the printed sizes can be compared.
            for (size in enums.DisplaySize.values()) {
                // A fixed 720 width with zero height as the base dimension.
                val meta = models.WidgetBuilderMeta(sdkInstance, context, payload, geometry.Dimension(720, 0), size)
                val widget = models.InAppWidget(1, components.VideoComponent(video.path))
                val container = android.widget.RelativeLayout(context)
                // Builds the portrait view in a fresh container each pass.
                val view = inapp.video.VideoNudgeBuilder(meta, widget).createView(enums.Orientation.PORTRAIT, container, geometry.Dimension(0, 0))
                // The built view is expected to hold the video at child 0 and a controls group at
                // child 1; another layout makes these casts throw.
                val group = view as android.view.ViewGroup
                val videoView = group.getChildAt(0)
                val controls = group.getChildAt(1) as android.view.ViewGroup
                // Video layout size, number of control views and container width for this size.
                println("VIDEO_NUDGE $size video=${videoView.layoutParams.width}x${videoView.layoutParams.height} controls=${controls.childCount} container=${container.layoutParams.width}")
            }
        }
    )

    /**
     * Entry from the host runner with the parsed KEY=VALUE extras.
     */
    @JvmStatic
    fun run(extras: Map<String, String>) {
        // The key store provider is installed before any instance is initialised.
        AndroidKeyStoreProvider.install()
        val context: Context = RuntimeEnvironment.getApplication()
        online(context)
        // demo-app when no APP_ID is given.
        val appId = extras["APP_ID"] ?: "demo-app"
        extras["VIDEO"]?.let { videoPath = it }
        // The backend listens at the base URL from the app's resources.
        backend = EngagementBackend.start(context.getString(com.obrarel.ekyc110.R.string.engagement_base_url))
        // BLOCKED_IDS is parsed as JSON and added to the backend config under
        // unique_id_regex_list; malformed text throws here.
        extras["BLOCKED_IDS"]?.let { backend.config.add("unique_id_regex_list", com.google.gson.JsonParser.parseString(it)) }
        // withIndex supplies the step number; without ENCRYPTION there is a single off step, and
        // any value other than exactly on means off.
        for ((step, encryption) in (extras["ENCRYPTION"] ?: "off").split(",").withIndex()) {
            val config = StorageConfig(appId)
            config.encryptionSettings = EncryptionSettings(EncryptionOptions(encryption == "on"))
            // Only the exact text true enables each sync flag.
            config.dataSync = DataSyncConfig(extras["INSTANT_SYNC"] == "true", 3, extras["PERIODIC_SYNC"] == "true", 900)
            // Re-initialised each step with the same app id but the new encryption setting.
            val sdkInstance = SdkInitializer.initialise(context, config)
            println("STEP $step encryption=$encryption")
            // storage runs alone when JOBS is absent; jobs run in the order listed and may repeat.
            for (job in (extras["JOBS"] ?: "storage").split(",")) {
                println("JOB $job")
                (jobs[job] ?: inAppJobs.getValue(job))(context, sdkInstance, step)
            }
        }
    }
}
