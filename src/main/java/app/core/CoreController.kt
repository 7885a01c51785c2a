/*
 * CoreController routes core operations for one SdkInstance: app open and close, lifecycle
 * registration, config sync, logout, user deletion and tracking. App-state, sync, logout, delete
 * and install-update work is wrapped in an SdkTask and submitted to the instance's taskHandler, so
 * it runs later rather than on the caller's thread. Alias, unique id, attribute, event and
 * identify calls go straight to coreHelper on the calling thread. Most entry points catch any
 * Throwable and log it at level 1 instead of throwing. Each lifecycle listener is created at most
 * once per controller, guarded by a null check inside a synchronized block.
 */
package app.core

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import attributes.UserAttribute
import com.moengage.core.internal.model.SdkInstance
import components.LazyHelper
import config.ConfigSyncer
import helper.CoreHelper
import listeners.DeleteUserListener
import properties.EventProperties
import status.UpdateStatus
import tasks.SdkTask
import tracking.ActivityCallbacks
import tracking.AppStateHandler
import tracking.ProcessLifecycleObserver
import tracking.TrackingHandler
import utils.CampaignPriorityHelper
import utils.CoreUtils

/**
 * Entry point to the core feature's operations.
 */
class CoreController(private val sdkInstance: SdkInstance) {
    private val tag = "Core_CoreController"
    val coreHelper = CoreHelper(sdkInstance)
    val sessionHandler = SessionHandler(sdkInstance)
    /**
     * Built only on first access, so callers that never read lazyHelper never construct a
     * LazyHelper.
     */
    val lazyHelper: LazyHelper by lazy { LazyHelper(sdkInstance) }
    private val appStateHandler = AppStateHandler(sdkInstance)
    private val trackingHandler = TrackingHandler(sdkInstance)

    /**
     * Assigned once by registerProcessLifecycleObserver and later read by registerProcessObserver,
     * which adds it only when it is non-null.
     */
    private var lifecycleObserver: ProcessLifecycleObserver? = null
    private var activityCallbacks: ActivityCallbacks? = null
    /**
     * Guards only syncConfig; the two registration methods lock on other monitors.
     */
    private val lock = Any()

    fun onAppOpen(context: Context) {
        sdkInstance.taskHandler.submitTask(SdkTask("APP_OPEN", false) {
            appStateHandler.onAppOpen(context)
        })
    }

    fun onAppClose(context: Context) {
        sdkInstance.taskHandler.submitTask(SdkTask("APP_CLOSE", false) {
            appStateHandler.onAppClose(context)
        })
    }

    private fun registerActivityLifecycle(application: Application) {
        // The lock makes the null check and the registration one step, so concurrent calls on this
        // controller register the callbacks only once.
        synchronized(this) {
            sdkInstance.logger.log { "$tag registerActivityLifecycle() : " }
            if (activityCallbacks == null) {
                sdkInstance.logger.log { "$tag registerActivityLifecycle() : Registering observer." }
                activityCallbacks = ActivityCallbacks(sdkInstance, trackingHandler).apply {
                    application.registerActivityLifecycleCallbacks(this)
                }
            } else sdkInstance.logger.log { "$tag registerActivityLifecycle() : Observer registered" }
        }
    }

    private fun registerProcessLifecycleObserver(context: Context) {
        // Locks on the class object, which every CoreController shares, unlike the per-instance
        // lock in registerActivityLifecycle.
        synchronized(CoreController::class.java) {
            try {
                sdkInstance.logger.log { "$tag registerProcessLifecycleObserver() : " }
                if (lifecycleObserver != null) {
                    sdkInstance.logger.log { "$tag registerProcessLifecycleObserver() : Observer already registered." }
                    return
                }
                // The field is set before addObserver runs, so a repeated call returns early even
                // while registration is still queued on the main thread.
                lifecycleObserver =
                    ProcessLifecycleObserver(context.applicationContext, sdkInstance)
                // ProcessLifecycleOwner's lifecycle registry accepts observers only on the main
                // thread, so calls from other threads are posted there.
                if (CoreUtils.isMainThread()) {
                    registerProcessObserver()
                } else {
                    sdkInstance.logger.log { "$tag registerProcessLifecycleObserver() : Moving to main thread to register." }
                    CoreUtils.runOnMainThread {
                        registerProcessObserver()
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) {
                    "$tag registerProcessLifecycleObserver() : "
                }
            }
        }
    }

    /**
     * Registers the activity lifecycle callbacks and the process lifecycle observer.
     */
    fun registerLifecycleObservers(application: Application) {
        // Activity callbacks are registered first, then the process observer; each step ignores
        // repeats independently.
        registerActivityLifecycle(application)
        registerProcessLifecycleObserver(application.applicationContext)
    }

    /**
     * Queues a config sync if [syncInterval] has elapsed since the last sync.
     */
    fun syncConfig(
        context: Context,
        syncInterval: Long = 3600000L
    ) {
        // Serializes the time check and the submission of the sync task across threads.
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$tag syncConfig() : " }
                val metaHandler = StorageProvider.getMetaHandler(context, sdkInstance)
                // With lastSyncTime 1,000,000 and the default interval 3,600,000, a task is queued
                // only when the current time exceeds 4,600,000. At exactly 4,600,000 nothing is
                // queued.
                if (metaHandler.lastSyncTime() + syncInterval < CampaignPriorityHelper.currentTime()) {
                    val sdkTask = SdkTask("SYNC_CONFIG", true) {
                        ConfigSyncer().syncConfig(context, sdkInstance)
                    }

                    sdkInstance.taskHandler.submitTask(sdkTask)
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$tag syncConfig() : " }
            }
        }
    }

    fun logoutUser(context: Context, triggerBulkDataSync: Boolean) {
        try {
            sdkInstance.taskHandler.submitTask(SdkTask("LOGOUT_USER", false) {
                sessionHandler.logout(context, triggerBulkDataSync)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag logoutUser() : " }
        }
    }

    fun deleteUser(context: Context, listener: DeleteUserListener) {
        try {
            sdkInstance.taskHandler.submitTask(SdkTask("TAG_DELETE_USER", true) {
                // The task keeps only the application context, not the context the caller passed
                // in.
                StorageProvider.getDataTaskHandler(sdkInstance)
                    .deleteUser(context.applicationContext, listener)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag deleteUser() : " }
        }
    }

    fun setAlias(context: Context, attribute: UserAttribute) {
        try {
            // Runs synchronously, so any exception from coreHelper surfaces here and is logged
            // rather than rethrown.
            coreHelper.setAlias(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag setAlias() : " }
        }
    }

    fun setUniqueId(context: Context, attribute: UserAttribute) {
        try {
            coreHelper.setUniqueId(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag setUniqueId() : " }
        }
    }

    fun setUserAttribute(context: Context, attribute: UserAttribute) {
        try {
            coreHelper.setUserAttribute(context, attribute)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag setUserAttribute() : " }
        }
    }


    /**
     * Tracks the install or update status of the app.
     */
    fun trackAppStatus(context: Context, status: UpdateStatus) {
        try {
            // Queued as a task, so the install or update handling runs after this method returns.
            sdkInstance.taskHandler.submitTask(SdkTask("INSTALL_UPDATE_TASK", true) {
                coreHelper.installUpdate(context, status)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag trackAppStatus() : " }
        }
    }

    /**
     * Tracks the given event with its properties.
     */
    fun trackEvent(context: Context, eventName: String, properties: EventProperties) {
        try {
            coreHelper.trackEvent(context, eventName, properties)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag trackEvent() : " }
        }
    }

    /**
     * Identifies the user with the given identifiers.
     */
    fun identifyUser(context: Context, identifiers: Map<String, String>) {
        try {
            coreHelper.identifyUser(context, identifiers)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$tag identifyUser() : " }
        }
    }

    private fun registerProcessObserver() {
        try {
            // Returns without adding anything if no observer has been created.
            val observer = lifecycleObserver ?: return
            // Attaches the observer to the whole app process lifecycle, not to a single activity.
            ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(1, e) { "$tag addObserver() : " }
        }
    }
}
