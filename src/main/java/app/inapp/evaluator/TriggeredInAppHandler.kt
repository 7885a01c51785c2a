/*
 * Connects the in-app module to a shared trigger-evaluation engine reached through RequestHelper.
 * onSdkInitialised, called directly or through onAppOpen, registers this handler as the IN_APP
 * campaign listener and starts module sync, doing so at most once under a lock. The engine then
 * calls back here. Successful evaluations are matched against cached campaigns and saved through
 * the meta repository, or parked in pendingCampaigns until meta is synced and
 * processPendingCampaignsIfAny replays them. Failures with an expired secondary path are recorded
 * as stats on the task handler, and onMetaSyncCompleted pushes each cached campaign's trigger type
 * and scaled delay to the engine.
 */
package app.inapp.evaluator

import android.content.Context
import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import evaluation.CampaignEvaluationListener
import evaluation.CampaignFailureReason
import evaluation.CampaignSyncData
import evaluator.RequestHelper
import payload.CampaignPayload
import parser.CampaignParser
import trigger.model.ModuleType
import types.EvaluationResult
import inapp.test.TestInAppEventHelper
import user.UserStatusUtils

/**
 * Every repository lookup resolves through InAppRepositoryProvider for this one sdkInstance, so
 * one handler serves exactly one SDK instance.
 */
internal class TriggeredInAppHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance,
) : CampaignEvaluationListener {

    private val logTag = "InApp_9.1.1_TriggeredInAppHandler"

    /**
     * Guards only the check-and-set of isInitialised inside onSdkInitialised; no other method
     * takes this lock.
     */
    private val lock = Any()

    /**
     * Becomes true only after listener registration and processModuleSync both return without
     * throwing; a throw leaves it false, so the next onAppOpen tries again.
     */
    private var isInitialised = false

    // Campaigns evaluated before the in-app meta was synced, processed later.
    private val pendingCampaigns = mutableMapOf<String, CampaignPayload>()

    /**
     * Asks RequestHelper to delete data for the IN_APP module; any Throwable is logged and
     * swallowed, so callers never see a failure.
     */
    fun deleteData() {
        try {
            sdkInstance.logger.log { "$logTag deleteData() : " }
            RequestHelper.instance.deleteData(
                context,
                sdkInstance,
                ModuleType.IN_APP
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag deleteData() : " }
        }
    }

    /**
     * Looks each id up first in the in-memory campaign list, then in campaign storage, parsing a
     * stored record with CampaignParser. Ids found in neither place are logged and dropped, so the
     * result can be shorter than the input. Output follows the iteration order of campaignIds: for
     * ids {a, b}, where a is cached and b is only stored, the result is [cachedA, parsedB].
     */
    private fun getTriggerCampaignsForCampaignIds(
        campaignIds: Set<String>
    ): List<InAppCampaignWrapper> {
        sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIDs() : $campaignIds" }
        val triggeredCampaigns = mutableListOf<InAppCampaignWrapper>()
        val campaignParser = CampaignParser()
        for (campaignId in campaignIds) {
            var testInAppCampaign: InAppCampaignWrapper? = null
            // The cache list is fetched again on every iteration, and the linear scan stops at the
            // first campaign whose id matches.
            val campaignsFromCache = InAppRepositoryProvider.instance.getRepository(sdkInstance).getCampaigns()
            for (campaign in campaignsFromCache) {
                if (campaign.campaign.campaignId == campaignId) {
                    testInAppCampaign = campaign
                    sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from cache" }
                    break
                }
            }
            if (null == testInAppCampaign) {
                sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIDs() : $campaignId not available in cache, trying to fetch from storage" }
                val campaignFromStorage = InAppRepositoryProvider.instance.getCampaignRepository(
                    context = context,
                    sdkInstance = sdkInstance
                )
                    .getCampaign(campaignId)
                if (null != campaignFromStorage) {
                    sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIDs() : $campaignId fetched from storage" }
                    testInAppCampaign = campaignParser.parse(campaignFromStorage)
                }
            }
            if (null == testInAppCampaign) {
                sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIDs() : $campaignId not found" }
            }
            if (null != testInAppCampaign) {
                sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIDs() : adding $campaignId to list" }
                triggeredCampaigns.add(testInAppCampaign)
            }
        }
        return triggeredCampaigns
    }

    // Keeps the order in which the campaigns are held in the cache.
    private fun getTriggerCampaignsInSortedOrder(
        campaignIds: Set<String>
    ): List<InAppCampaignWrapper> {
        sdkInstance.logger.log { "$logTag getTriggerCampaignsForCampaignIdsInSortedOrder() : $campaignIds" }

        val mergedCampaigns = mutableListOf<InAppCampaignWrapper>()

        val filteredFromCache = mutableListOf<InAppCampaignWrapper>()
        // Unlike the lookup above, this consults only the cache, so ids missing from it are
        // silently omitted and nothing is read from storage.
        val campaignsFromCache = InAppRepositoryProvider.instance.getRepository(sdkInstance).getCampaigns()
        // Filtering the cache list keeps the cache's order rather than the order of campaignIds:
        // with cache [c, a, b] and ids {a, c}, the result is [c, a].
        campaignsFromCache
            .filter { campaignIds.contains(it.campaign.campaignId) }
            .toCollection(filteredFromCache)

        mergedCampaigns.addAll(filteredFromCache)

        return mergedCampaigns
    }

    fun onAppOpen() {
        sdkInstance.logger.log { "$logTag onAppOpen() : " }
        // This read happens outside the lock. onSdkInitialised() checks the flag again under the
        // lock, so racing callers still register only once.
        if (!isInitialised) {
            sdkInstance.logger.log { "$logTag onAppOpen() : will try to process sdk initialisation" }
            onSdkInitialised()
        }
    }

    /**
     * The work is posted to sdkInstance.taskHandler instead of running inline, and exceptions
     * inside the task are caught there, not by the caller.
     */
    override fun onCampaignEvaluationFailed(
        campaignFailureReason: CampaignFailureReason,
        campaignIds: Set<String>
    ) {
        sdkInstance.logger.log { "$logTag onCampaignEvaluationFailed() : $campaignFailureReason, $campaignIds" }
        sdkInstance.taskHandler.post {
            try {
                when (campaignFailureReason) {
                    // Only this reason records anything. Each campaign found is marked with the
                    // expired-path result before sendStats runs, so the stats include that update.
                    CampaignFailureReason.SECONDARY_PATH_TIME_EXPIRED -> {
                        val testInAppCampaigns = getTriggerCampaignsForCampaignIds(campaignIds)
                        InAppRepositoryProvider.instance.getStateRepository(sdkInstance).updateEvaluationResult(
                            testInAppCampaigns, EvaluationResult.TRIGGERED_CONDITION_SECONDARY_PATH_EXPIRED
                        )
                        InAppRepositoryProvider.instance.getStateRepository(sdkInstance).sendStats(context)
                    }
                    else -> {
                        sdkInstance.logger.log { "$logTag onCampaignEvaluationFailed() : stats logging not required" }
                    }
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(1, e) { "$logTag onCampaignEvaluationFailed() : " }
            }
        }
    }

    /**
     * Checks run in a fixed order. A disabled module drops the batch with nothing recorded. A user
     * not on the app records failure stats. Unsynced meta parks the batch. Only if all three pass
     * are the campaigns saved.
     */
    override fun onCampaignEvaluationSuccess(eligibleCampaigns: Map<String, CampaignPayload>) {
        try {
            sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : $eligibleCampaigns" }
            if (!isModuleEnabled(context, sdkInstance)) {
                sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : Module not enabled, not processing further" }
                return
            }
            if (UserStatusUtils.isUserNotOnApp()) {
                sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : User not on app, logging failure." }
                // Uses the cache-then-storage lookup, so failure stats also cover campaigns that
                // are not loaded in memory.
                val campaignsList = getTriggerCampaignsForCampaignIds(eligibleCampaigns.keys)
                InAppRepositoryProvider.instance.getStateRepository(sdkInstance).updateEvaluationResult(
                    campaignsList, EvaluationResult.TRIGGERED_CONDITION_USER_NOT_ON_APP
                )
                val saved = InAppRepositoryProvider.instance.getStateRepository(sdkInstance)
                saved.sendStats(context)
                return
            }
            if (!InAppRepositoryProvider.instance.getMetaRepository(sdkInstance).isMetaSynced()) {
                sdkInstance.logger.log { "$logTag onCampaignEvaluationSuccess() : InApp meta not synced, adding campaigns to pending list" }
                // A later payload for the same campaign id replaces the earlier one. These entries
                // are replayed by processPendingCampaignsIfAny().
                pendingCampaigns.putAll(eligibleCampaigns)
                return
            }
            // Only cached campaigns reach sortedMap. A payload whose id is not cached is left out
            // of the save, yet it is still passed to trackCampaignEvaluationSuccess, which
            // receives the full eligibleCampaigns map.
            val sortedCampaigns =
                getTriggerCampaignsInSortedOrder(eligibleCampaigns.keys)
            // mutableMapOf returns an insertion-ordered map, so the cache order from the sorted
            // lookup carries through to saveTriggeredCampaigns.
            val sortedMap = mutableMapOf<InAppCampaignWrapper, CampaignPayload>()
            sortedCampaigns.forEach {
                val payload = eligibleCampaigns[it.campaign.campaignId]
                if (null != payload) {
                    sortedMap[it] = payload
                }
            }

            TestInAppEventHelper.trackCampaignEvaluationSuccess(sdkInstance, eligibleCampaigns, context)

            InAppRepositoryProvider.instance.getMetaRepository(sdkInstance).saveTriggeredCampaigns(context, sortedMap)
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag onCampaignEvaluationSuccess() : " }
        }
    }

    /**
     * Every received batch goes only to the test in-app helper as condition-evaluation failures;
     * nothing is saved or shown here.
     */
    override fun onCampaignsReceived(campaigns: Map<String, CampaignPayload>) {
        TestInAppEventHelper.trackConditionEvaluationFailure(sdkInstance, campaigns, context)
    }

    /**
     * Reads only the in-memory repository, so it sends whatever campaigns the cache holds when it
     * is called. Campaigns without a trigger get no CampaignSyncData entry.
     */
    fun onMetaSyncCompleted() {
        try {
            sdkInstance.logger.log { "$logTag onMetaSyncCompleted() : " }
            val campaigns: List<InAppCampaignWrapper> =
                InAppRepositoryProvider.instance.getRepository(sdkInstance).getCampaigns()
            val campaignSyncData = mutableListOf<CampaignSyncData>()
            campaigns.forEach {
                val trigger = it.campaign.trigger
                if (null != trigger) {
                    val syncData = CampaignSyncData(
                        it.campaign.campaignId,
                        trigger.type,
                        it.campaign.delay * 1000
                    )
                    campaignSyncData.add(syncData)
                }
            }
            RequestHelper.instance.syncTriggerCampaigns(
                context,
                sdkInstance,
                ModuleType.IN_APP,
                campaignSyncData
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag onMetaSyncCompleted() : " }
        }
    }

    /**
     * The second check of isInitialised, made under the lock, means that concurrent callers
     * register the listener and start module sync only once.
     */
    fun onSdkInitialised() {
        synchronized(lock) {
            try {
                sdkInstance.logger.log { "$logTag onSdkInitialised() : " }
                if (isInitialised) {
                    sdkInstance.logger.log { "$logTag onSdkInitialised() : SDK initialisation already processed" }
                    return
                }

                // If the module is disabled, isInitialised stays false, so a later onAppOpen()
                // tries again.
                if (!isModuleEnabled(context, sdkInstance)) {
                    sdkInstance.logger.log { "$logTag onSdkInitialised() : module not enabled" }
                    return
                }
                sdkInstance.logger.log { "$logTag onSdkInitialised() : processing SDK initialisation" }
                val requestHelper = RequestHelper.instance
                // The listener is registered before processModuleSync is requested, so this
                // handler is already attached when the sync call is made.
                requestHelper.registerCampaignListener(sdkInstance, ModuleType.IN_APP, this)
                requestHelper.processModuleSync(context, sdkInstance, ModuleType.IN_APP)

                isInitialised = true
            } catch (t: Throwable) {
                sdkInstance.logger.log(1, t) { "$logTag onSdkInitialised() : " }
            }
        }
    }

    /**
     * Replays the parked payloads through onCampaignEvaluationSuccess, which applies the same
     * module, user and meta checks as a live batch. Because that method catches its own errors,
     * the clear below runs even when processing failed.
     */
    fun processPendingCampaignsIfAny() {
        sdkInstance.logger.log { "$logTag processPendingCampaignsIfAny() : " }
        try {
            if (pendingCampaigns.isNotEmpty()) {
                sdkInstance.logger.log { "$logTag processPendingCampaignsIfAny() : will process all pending campaign" }
                onCampaignEvaluationSuccess(pendingCampaigns)
                pendingCampaigns.clear()
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag processPendingCampaignsIfAny() : " }
        }
    }

    /**
     * Passes the payload straight to RequestHelper for the IN_APP module, with no module-enabled
     * or meta-sync check here; errors are logged and swallowed.
     */
    fun showTriggeredInAppIfPossible(event: CampaignPayload) {
        try {
            sdkInstance.logger.log { "$logTag showTriggeredInAppIfPossible() : $event" }
            RequestHelper.instance.showTriggeredInApp(
                context,
                sdkInstance,
                ModuleType.IN_APP,
                event
            )
        } catch (t: Throwable) {
            sdkInstance.logger.log(1, t) { "$logTag showTriggeredInAppIfPossible() : " }
        }
    }
}
