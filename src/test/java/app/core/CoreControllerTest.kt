/*
 * Drives the core controller end to end under Robolectric against a local engagement backend. Each
 * test then checks what reached local storage and what the backend received. Before each test,
 * initialise starts a fresh backend and an SDK instance for app id "app-1". The test then calls
 * controller methods and uses settle to let queued work finish before it reads the stored data
 * points, attributes or session record. Events are compared as the event name joined to its
 * attributes JSON, such as "APP_CLOSE{}", so an assertion pins both the order and the payload.
 */
package app.core

import accessor.QueryParams
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import attributes.UserAttribute
import backend.EngagementBackend
import com.google.gson.JsonParser
import com.moengage.core.internal.model.SdkInstance
import com.obrarel.ekyc110.R
import config.StorageConfig
import helper.CoreHelper
import listeners.DeleteUserListener
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import properties.EventProperties
import session.AppState
import status.UpdateStatus
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreControllerTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var backend: EngagementBackend
    private lateinit var sdkInstance: SdkInstance
    private lateinit var controller: CoreController

    @Before
    fun initialise() {
        backend = EngagementBackend.start(context.getString(R.string.engagement_base_url))
        sdkInstance = SdkInitializer.initialise(context, StorageConfig("app-1"))
        // The controller is looked up by the same app id passed to initialise, and the !! makes
        // setup fail at once if none was registered.
        controller = SdkInitializer.getCoreController("app-1")!!
    }

    /**
     * Posts a marker task to the instance's task handler and waits up to 10 seconds for it, then
     * does this a second time. If the handler runs tasks in posting order, the second round covers
     * tasks queued during the first. It then drains the main looper. A latch timeout is not
     * checked, so a stuck handler shows up as a later assertion failure.
     */
    private fun settle() {
        repeat(2) {
            val done = CountDownLatch(1)
            sdkInstance.taskHandler.post { done.countDown() }
            done.await(10, TimeUnit.SECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Settles first, then renders every row's details column from DATA_POINTS in cursor order. The
     * use block closes the cursor even though the return happens inside it.
     */
    private fun events(): List<String> {
        settle()
        StorageProvider.getDataAccessor(context, sdkInstance).localDatabase.query("DATA_POINTS", QueryParams(arrayOf("details"))).use {
            // generateSequence ends at the first null, which is returned once the cursor has no
            // next row.
            return generateSequence { if (it.moveToNext()) JSONObject(it.getString(0)) else null }
                .map { it.getString("event") + it.getJSONObject("attributes") }.toList()
        }
    }

    /**
     * Returns null when the attribute is absent, which the tests use to assert that a value was
     * blacklisted, rejected or cleared.
     */
    private fun attribute(name: String) = CoreHelper.getAttribute(context, sdkInstance, name)?.value

    @Test
    fun appOpenSyncsConfigAndAppCloseIsTracked() {
        controller.onAppOpen(context)
        settle()
        // After app open, the session record is in FOREGROUND and exactly one config request has
        // gone out. App close must then add one APP_CLOSE event and flip the state to BACKGROUND.
        assertEquals(AppState.FOREGROUND, StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()!!.state)
        assertEquals(1, backend.on("config/app-1").size)
        controller.onAppClose(context)
        assertEquals(listOf("APP_CLOSE{}"), events())
        assertEquals(AppState.BACKGROUND, StorageProvider.getMetaHandler(context, sdkInstance).getSessionRecord()!!.state)
    }

    @Test
    fun lifecycleObserversRegisterOnceHoweverOftenAsked() {
        // Registration is asked for twice. The expected list still holds one ACTIVITY_START and
        // one APP_CLOSE, and the config is fetched once, so the second call adds no observer.
        controller.registerLifecycleObservers(context)
        controller.registerLifecycleObservers(context)
        // Installing the process lifecycle initializer lets process-level lifecycle callbacks fire
        // under Robolectric.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.obrarel.ekyc110.lifecycle-process")
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()
        // Advancing the looper by one second lets the delayed process stop callback run, which
        // produces APP_CLOSE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("ACTIVITY_START{\"activity\":\"android.app.Activity\"}", "APP_CLOSE{}"), events())
        assertEquals(1, backend.on("config/app-1").size)
    }

    @Test
    fun configSyncsOnlyWhenTheIntervalHasPassedAndApplies() {
        // The synced config lists guest-.* as a unique id pattern, and the last assertion checks
        // that the list was applied.
        backend.config.add("unique_id_regex_list", JsonParser.parseString("[\"guest-.*\"]"))
        controller.syncConfig(context)
        settle()
        // A second sync straight after the first is skipped because the interval has not passed,
        // so the count stays at 1. Passing -1 forces the third sync through, which takes the count
        // to 2.
        controller.syncConfig(context)
        settle()
        assertEquals(1, backend.on("config/app-1").size)
        controller.syncConfig(context, -1)
        settle()
        assertEquals(2, backend.on("config/app-1").size)

        controller.setUniqueId(context, UserAttribute(CoreHelper.UNIQUE_ID, "guest-7"))
        assertEquals(null, attribute(CoreHelper.UNIQUE_ID))
    }

    @Test
    fun eventsAndAttributesAreStored() {
        // Blacklisting password through synced config means setting that attribute stores nothing.
        backend.config.add("blacklisted_attributes", JsonParser.parseString("[\"password\"]"))
        controller.syncConfig(context)
        settle()
        controller.trackEvent(context, "ADD_TO_CART", EventProperties().addAttribute("price", 120))
        controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
        // The repeated identical city yields a single USER_ATTRIBUTE event, and the empty tags
        // array yields none.
        controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
        controller.setUserAttribute(context, UserAttribute("password", "x"))
        controller.setUserAttribute(context, UserAttribute("tags", arrayOf<String>()))
        controller.setUniqueId(context, UserAttribute(CoreHelper.UNIQUE_ID, "user-1"))
        // setAlias replaces the stored unique id with user-2 while city survives, whereas
        // setUniqueId with a new id clears it in the logout test.
        controller.setAlias(context, UserAttribute(CoreHelper.UNIQUE_ID, "user-2"))
        controller.identifyUser(context, mapOf("email" to "ali@example.com"))

        assertEquals("Ipoh", attribute("city"))
        assertEquals("user-2", attribute(CoreHelper.UNIQUE_ID))
        assertEquals("ali@example.com", attribute("email"))
        assertEquals(null, attribute("password"))
        assertEquals(
            listOf(
                "ADD_TO_CART{\"price\":120}", "USER_ATTRIBUTE{\"city\":\"Ipoh\"}",
                "USER_ATTRIBUTE{\"unique_id\":\"user-1\"}",
                "USER_ATTRIBUTE{\"unique_id\":\"user-2\"}",
                "USER_ATTRIBUTE{\"email\":\"ali@example.com\"}"
            ), events()
        )
    }

    @Test
    fun installIsTrackedOnceThenUpdate() {
        // The second INSTALL is not recorded. Only the first INSTALL and the later UPDATE appear,
        // and both carry version values of 0 in this environment.
        controller.trackAppStatus(context, UpdateStatus.INSTALL)
        settle()
        controller.trackAppStatus(context, UpdateStatus.INSTALL)
        settle()
        controller.trackAppStatus(context, UpdateStatus.UPDATE)
        assertEquals(listOf("INSTALL{\"version\":0}", "UPDATE{\"from_version\":0,\"to_version\":0}"), events())
    }

    @Test
    fun logoutForgetsTheUserAndANewUniqueIdLogsOut() {
        controller.setUniqueId(context, UserAttribute(CoreHelper.UNIQUE_ID, "user-1"))
        controller.setUserAttribute(context, UserAttribute("city", "Ipoh"))
        // Setting a different unique id logs the previous user out, so city is cleared before
        // user-2 is stored.
        controller.setUniqueId(context, UserAttribute(CoreHelper.UNIQUE_ID, "user-2"))
        assertEquals(null, attribute("city"))
        assertEquals("user-2", attribute(CoreHelper.UNIQUE_ID))

        // Passing false gives a LOGOUT event of type manual and removes the stored unique id.
        controller.logoutUser(context, false)
        assertEquals("LOGOUT{\"type\":\"manual\"}", events().last())
        assertEquals(null, attribute(CoreHelper.UNIQUE_ID))

        // Passing true leaves no local events. The backend count of three covers the logout from
        // the id change, the manual logout and this one.
        controller.logoutUser(context, true)
        assertEquals(emptyList<String>(), events())
        assertEquals(3, backend.events.count { it.get("event").asString == "LOGOUT" })
    }

    @Test
    fun deleteUserTellsTheBackendClearsDataAndAnswers() {
        val results = mutableListOf<Boolean>()
        val listener = object : DeleteUserListener {
            override fun onResult(isSuccess: Boolean) {
                results.add(isSuccess)
            }
        }
        controller.setUniqueId(context, UserAttribute(CoreHelper.UNIQUE_ID, "user-1"))
        // The backend fails the next request with 500, so the first delete reports false and the
        // one stored event is kept. The second delete succeeds, wipes local data points and
        // reports true.
        backend.failNext(500)
        controller.deleteUser(context, listener)
        assertEquals(1, events().size)

        controller.deleteUser(context, listener)
        assertEquals(emptyList<String>(), events())
        assertEquals(listOf(false, true), results)
        // The backend records the forgotten user as app id and unique id joined by a slash.
        assertEquals(listOf("app-1/user-1"), backend.forgottenUsers)
    }
}
