package app.inapp.evaluator

import android.content.Context
import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import com.moengage.inapp.internal.InAppDisplayState
import java.util.Collections
import model.GlobalState
import types.CampaignType
import types.EvaluationResult
import utils.CampaignPriorityHelper
import utils.CoreUtils

/**
 * Evaluates different in-app campaigns based on their state and conditions.
 *
 * The CampaignEvaluator class provides functionality to evaluate campaigns based on various criteria
 * such as the current activity, campaign state, and SDK instance. It also filters out campaigns
 * that are already scheduled and records the evaluation result of each campaign.
 *
 * @property sdkInstance An instance of the Moengage SDK.
 * @property logTag A tag used for logging purposes.
 */
internal class CampaignEvaluator(private val sdkInstance: SdkInstance) {

    private val logTag = "InApp_9.1.1_Evaluator"

    /**
     * Checks if the given activity name is allowed to show in-app campaigns.
     *
     * @param activityName The name of the current activity.
     * @return `true` if the activity is allowed, `false` otherwise.
     */
    fun isActivityAllowed(
        activityName: String,
        blockedActivityList: Set<String>,
    ): Boolean {
        // Set.contains means an exact, case-sensitive match of the whole name.
        if (blockedActivityList.contains(activityName)) {
            sdkInstance.logger.log(3) {
                "$logTag canShowInAppOnActivity() : InApp blocked on screen: $activityName"
            }
            return false
        }
        return true
    }

    /**
     * Checks if a given delay record matches the provided activity name and campaign ID.
     *
     * @param delayRecord The delay record to check.
     * @param activityName The activity name to match.
     * @param campaignId The campaign ID to match.
     * @return `true` if there is no record, the record is unset, or it matches the activity name and
     * campaign ID, `false` otherwise.
     */
    fun isRecordMatching(
        delayRecord: DelayRecord?,
        activityName: String?,
        campaignId: Int
    ): Boolean {
        delayRecord ?: return true
        // A record with a null activity name and campaignId -1 counts as unset and matches
        // anything. Otherwise both fields must equal the arguments. Example: a record ("Home", 5)
        // fails against ("Home", 7).
        return !((delayRecord.activityName() != null || delayRecord.campaignId() != -1) && (delayRecord.activityName() != activityName || delayRecord.campaignId() != campaignId))
    }

    /**
     * Removes delay campaigns that have already been scheduled from the provided list.
     *
     * @param list The list of campaigns to filter.
     * @return The filtered list of campaigns.
     */
    private fun removeScheduledDelayCampaigns(list: List<InAppCampaignWrapper>): List<InAppCampaignWrapper> {
        val unscheduled = mutableListOf<InAppCampaignWrapper>()

        list.forEach {
            // Campaigns are dropped by campaignId key in the cache's scheduled-delay map. A new
            // list is returned, the input list is left unchanged, and relative order is kept.
            if (!InAppModuleProvider.getCacheForInstance(sdkInstance).scheduledDelayCampaigns()
                    .containsKey(it.campaignMeta().campaignId())
            ) {
                unscheduled.add(it)
            }
        }

        return unscheduled
    }


    /**
     * Evaluates a list of campaigns and returns a list of eligible campaigns for display.
     *
     * @param campaignList The list of campaigns to evaluate.
     * @param globalState The current global state.
     * @param activeContextSet The list of active context the user is available in.
     * @param context The Android context.
     * @return The list of eligible campaigns for display.
     */
    fun evaluateCampaignList(
        campaignList: List<InAppCampaignWrapper>,
        globalState: GlobalState,
        activeContextSet: Set<String>?,
        context: Context
    ): List<InAppCampaignWrapper> {
        sdkInstance.logger.log {
            "$logTag getAllEligibleCampaignsFromList(): Exclude already scheduled delay in-app campaigns with campaignIds=${
                InAppModuleProvider.getCacheForInstance(sdkInstance).scheduledDelayCampaigns().keys
            }"
        }
        // Scheduled delay campaigns are removed before logCampaignsForEvaluation, so they are
        // never recorded as evaluated in this pass.
        val filteredCampaignList = removeScheduledDelayCampaigns(campaignList)
        val objectRepository = InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)

        objectRepository.logCampaignsForEvaluation(filteredCampaignList)
        val currentActivity = InAppDisplayState.instance.getCurrentActivity()
        if (currentActivity == null) {
            sdkInstance.logger.log(1) {
                "$logTag getAllEligibleCampaignsFromList() : Activity name is null cannot process campaigns"
            }
            // With a null value here, no campaign is evaluated. The whole filtered list goes to
            // CampaignCleaner and the result is empty.
            CampaignCleaner.handleUnprocessedCampaigns(filteredCampaignList, sdkInstance)
            return emptyList()
        }
        val eligibleCampaigns = mutableListOf<InAppCampaignWrapper>()
        var i = 0
        val len = filteredCampaignList.size
        while (i < len) {
            val inAppCampaign = filteredCampaignList[i]
            val screenOrientation = ViewUtils.getScreenOrientation(context)
            val hasPushPermissionGranted =
                CoreUtils.hasPushPermission(context)

            // Evaluate individual campaign
            val status = evaluateCampaign(
                inAppCampaign = inAppCampaign,
                activeContextSet = activeContextSet,
                currentActivityName = currentActivity,
                globalState = globalState,
                screenOrientation = screenOrientation,
                hasPushPermissionGranted = hasPushPermissionGranted,
                context = context
            )

            // SUCCESS is not passed to logEvaluationResult, while every other result is. Eligible
            // campaigns keep their input order.
            when (status) {
                EvaluationResult.SUCCESS -> {
                    sdkInstance.logger.log {
                        "$logTag getAllEligibleCampaignsFromList() : Suitable campaign found: ${inAppCampaign.campaignMeta().campaignId()}"
                    }
                    eligibleCampaigns.add(inAppCampaign)
                }

                EvaluationResult.CAMPAIGN_PURPOSE_SERVED -> {
                    sdkInstance.logger.log(3) {
                        "$logTag getAllEligibleCampaignsFromList() : Cannot show campaign: ${inAppCampaign.campaignMeta().campaignId()} reason: ${status.name}"
                    }
                    objectRepository.logEvaluationResult(
                        inAppCampaign,
                        EvaluationResult.CAMPAIGN_PURPOSE_SERVED
                    )
                }

                else -> {
                    objectRepository.logEvaluationResult(inAppCampaign, status)
                }
            }
            // Update the index
            i++
        }
        sdkInstance.logger.log {
            "$logTag getAllEligibleCampaignsFromList() : Eligible campaign: $eligibleCampaigns"
        }
        return eligibleCampaigns
    }

    /**
     * Function to evaluate single in-app campaign from a given list of the campaigns.
     * It will return the first most campaign that can be displayed for the list.
     *
     * @param campaignList The list of campaigns to evaluate.
     * @param globalState The current global state.
     * @param activeContextSet The list of active context the user is available in.
     * @param context The Android context.
     *
     * @return The first eligible campaign, or `null` if there is none.
     */
    fun evaluateSingleCampaignList(
        campaignList: List<InAppCampaignWrapper>,
        globalState: GlobalState,
        activeContextSet: Set<String>?,
        context: Context
    ): InAppCampaignWrapper? {
        sdkInstance.logger.log {
            "$logTag getEligibleCampaignFromList(): Exclude already scheduled delay in-app campaigns with campaignIds=${
                InAppModuleProvider.getCacheForInstance(sdkInstance).scheduledDelayCampaigns().keys
            }"
        }
        // Same filtering and logging as evaluateCampaignList. The difference is that evaluation
        // stops at the first SUCCESS.
        val list = removeScheduledDelayCampaigns(campaignList)
        val objectRepository = InAppModuleProvider.getDeliveryLoggerForInstance(sdkInstance)

        objectRepository.logCampaignsForEvaluation(list)

        var eligibleCampaign: InAppCampaignWrapper? = null
        val currentActivityName = InAppDisplayState.instance.getCurrentActivity()

        if (currentActivityName == null) {
            sdkInstance.logger.log(1) {
                "$logTag getEligibleCampaignFromList() : Activity name is null cannot process campaigns"
            }
            // With a null value here, nothing is evaluated and the filtered list goes to
            // CampaignCleaner.
            CampaignCleaner.handleUnprocessedCampaigns(list, sdkInstance)
            return null
        }

        var index = 0
        while (index < list.size) {
            val inAppCampaign = list[index]
            val screenOrientation = ViewUtils.getScreenOrientation(context)
            val hasPushPermissionGranted =
                CoreUtils.hasPushPermission(context)

            // Evaluate individual campaign
            val status = evaluateCampaign(
                inAppCampaign = inAppCampaign,
                activeContextSet = activeContextSet,
                currentActivityName = currentActivityName,
                globalState = globalState,
                screenOrientation = screenOrientation,
                hasPushPermissionGranted = hasPushPermissionGranted,
                context = context
            )

            when (status) {
                EvaluationResult.SUCCESS -> {
                    sdkInstance.logger.log {
                        "$logTag getEligibleCampaignFromList() : Suitable campaign found: ${inAppCampaign.campaignMeta().campaignId()}"
                    }
                    // break skips the index++, so index stays on the selected campaign. Entries
                    // before it have already been logged with their own result.
                    eligibleCampaign = inAppCampaign
                    break
                }

                EvaluationResult.CAMPAIGN_PURPOSE_SERVED -> {
                    sdkInstance.logger.log(3) {
                        "$logTag getEligibleCampaignFromList() : Cannot show campaign: ${inAppCampaign.campaignMeta().campaignId()} reason: ${status.name}"
                    }
                    objectRepository.logEvaluationResult(
                        inAppCampaign,
                        EvaluationResult.CAMPAIGN_PURPOSE_SERVED
                    )
                }

                else -> {
                    objectRepository.logEvaluationResult(inAppCampaign, status)
                }
            }
            index++
        }

        // Campaigns after the selected one lose to a higher priority campaign
        eligibleCampaign?.let {
            // This runs only when a campaign was selected. Every later campaign is logged with the
            // same timestamp and reason code, and none of them is evaluated. Example: a list of 5
            // with a selection at index 1 logs indices 2, 3 and 4.
            val currentTime = CampaignPriorityHelper.currentTimestamp()
            // When the selection is the last entry, this range is empty.
            for (nextCampaignIndex in index + 1 until list.size) {
                objectRepository.logFailureWithReason(
                    list[nextCampaignIndex],
                    "PRT_HIGH_PRT_CMP_AVL",
                    currentTime
                )
            }
        }
        sdkInstance.logger.log {
            "$logTag getEligibleCampaignFromList() : Eligible campaign: $eligibleCampaign"
        }
        return eligibleCampaign
    }

    /**
     * Evaluates the eligibility of an in-app campaign for display based on various criteria.
     *
     * @param inAppCampaign The in-app campaign wrapper to evaluate.
     * @param activeContextSet The list of active context the user is available in.
     * @param currentActivityName The name of the current activity.
     * @param globalState The current global state.
     * @param screenOrientation The current screen orientation.
     * @param hasPushPermissionGranted `true` if push permission is granted, `false` otherwise.
     * @param context The Android context.
     * @return The evaluation result for the campaign.
     */
    fun evaluateCampaign(
        inAppCampaign: InAppCampaignWrapper,
        activeContextSet: Set<String>?,
        currentActivityName: String,
        globalState: GlobalState,
        screenOrientation: Int,
        hasPushPermissionGranted: Boolean,
        context: Context
    ): EvaluationResult {
        // Checks run in a fixed order and the first failure is returned, so the order decides
        // which reason gets logged. Example: an expired campaign still inside the global delay
        // reports GLOBAL_DELAY, not EXPIRY.
        val campaignMeta = inAppCampaign.campaignMeta()
        val campaignState = inAppCampaign.campaignState()

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay() : Evaluating: ${campaignMeta.campaignId()}\n Campaign meta: $campaignMeta \n State: $campaignState"
        }
        // Nudge limit and position checks apply only to non-intrusive campaigns that have a
        // position. Other campaigns skip both.
        if (inAppCampaign.isNonIntrusiveCampaign() && campaignMeta.position() != null) {
            val nudgeGroup = InAppDisplayState.instance

            // A true result here rejects the campaign before its position is looked at.
            if (nudgeGroup.isScreenFull(currentActivityName)) {
                sdkInstance.logger.log {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: Max nudges display limit has reached."
                }
                return EvaluationResult.MAX_NUDGES_DISPLAY_ON_SCREEN_LIMIT_REACHED
            }
            sdkInstance.logger.log {
                "$logTag isCampaignEligibleForDisplay() : Max nudges display on screen check passed"
            }
            if (nudgeGroup.isPositionTaken(campaignMeta.position(), currentActivityName)) {
                sdkInstance.logger.log {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: Another nudge is already shown in position: ${campaignMeta.position()}."
                }
                return EvaluationResult.NUDGE_POSITION_UNAVAILABLE
            }
            sdkInstance.logger.log {
                "$logTag isCampaignEligibleForDisplay() : Position availability check passed for position: ${campaignMeta.position()}"
            }
        }
        // A push opt-in campaign is rejected when permission is already granted. This returns
        // CAMPAIGN_PURPOSE_SERVED rather than a failure, and the callers log it at a different
        // level.
        if (campaignMeta.campaignType() == CampaignType.PUSH_OPT_IN) {
            if (hasPushPermissionGranted) {
                sdkInstance.logger.log {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: The App already has Notification permission."
                }
                return EvaluationResult.CAMPAIGN_PURPOSE_SERVED
            }
        }

        if (!ViewUtils.isOrientationSupported(screenOrientation, campaignMeta.supportedOrientations())) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} current screen orientation: $screenOrientation supported orientations : ${campaignMeta.supportedOrientations()} reason: in-app is not supported on current orientation."
            }
            return EvaluationResult.ORIENTATION_NOT_SUPPORTED
        }

        if (!isActivityAllowed(
                currentActivityName,
                sdkInstance.initConfig.inApp.blockedActivities
            )
        ) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: in-app blocked on screen."
            }
            return EvaluationResult.BLOCKED_ON_SCREEN
        }

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay() : InApp Blocked on screen check passed."
        }

        // Global gap after the last shown in-app. Example: lastShowTime 1000 and globalDelay 900
        // give 1900, so at device time 1500 the campaign is rejected unless its frequency capping
        // sets ignoreGlobalDelay. At time 1900 it passes, because the comparison is strict.
        val minimumDelay = globalState.lastShowTime() + globalState.globalDelay()
        if ((minimumDelay > globalState.currentDeviceTime()) && !campaignMeta.deliveryControl().frequencyCapping().ignoreGlobalDelay()
        ) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: global delay failure"
            }
            return EvaluationResult.GLOBAL_DELAY
        }

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay() : Global minimum delay check passed."
        }

        // The check is a strict less-than, so a campaign whose expiry equals the current device
        // time still passes.
        if (campaignMeta.expiryTime() < globalState.currentDeviceTime()) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: " + campaignMeta.campaignId() + " reason: campaign expired"
            }
            return EvaluationResult.EXPIRY
        }

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay() : Campaign expiry check passed."
        }
        val screenList = campaignMeta.displayControl().rules().screenNames()
        // A null or empty screen list means no screen restriction. Otherwise the activity name
        // must match an entry exactly.
        if (!screenList.isNullOrEmpty() && !campaignMeta.displayControl().rules().screenNames()
                .contains(currentActivityName)
        ) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: cannot show in-app on $currentActivityName"
            }
            return EvaluationResult.INVALID_SCREEN
        }
        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay() : Show only in screen check has passed"
        }

        val shouldDisplayOnContexts = campaignMeta.displayControl().rules().contexts()
        // A null or empty context rule means no restriction. When contexts are required, a null
        // active set fails, and so does an empty one, because disjoint() is true when nothing is
        // shared. One common context is enough to pass.
        if (!shouldDisplayOnContexts.isNullOrEmpty()) {
            if (activeContextSet == null) {
                return EvaluationResult.INVALID_CONTEXT
            }
            if (Collections.disjoint(
                    activeContextSet,
                    campaignMeta.displayControl().rules().contexts()
                )
            ) {
                sdkInstance.logger.log(3) {
                    "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()} reason: invalid current context"
                }
                return EvaluationResult.INVALID_CONTEXT
            }
        }

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay(): Context check has passed."
        }

        // A maxCount of zero or less turns the cap off. Example: maxCount 3 with showCount 3 gives
        // MAX_COUNT.
        if (campaignMeta.deliveryControl().frequencyCapping()
                .maxCount() > 0 && campaignState.showCount() >= campaignMeta.deliveryControl().frequencyCapping().maxCount()
        ) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Cannot show campaign: ${campaignMeta.campaignId()}reason: already shown max times"
            }
            return EvaluationResult.MAX_COUNT
        }
        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay(): Max count check passed."
        }
        // Per-campaign gap. Example: lastShowTime 100 plus minimumDelay 50 gives 150, so the
        // campaign is rejected at time 120 and passes at 150. Unlike the global delay,
        // ignoreGlobalDelay has no effect here.
        if (campaignState.lastShowTime() + campaignMeta.deliveryControl().frequencyCapping()
                .minimumDelay() > globalState.currentDeviceTime()
        ) {
            sdkInstance.logger.log(3) {
                val sb2 = StringBuilder()
                sb2.append(logTag)
                sb2.append(" isCampaignEligibleForDisplay() : Cannot show campaign: ")
                sb2.append(campaignMeta.campaignId())
                sb2.append(" reason: minimum delay between same campaign")
                sb2.toString()
            }
            return EvaluationResult.CAMPAIGN_DELAY
        }

        // Only HTML templates need a WebView. Other template types pass this check whether or not
        // one exists.
        if (inAppCampaign.isHtmlCampaign() && !CoreUtils.isWebViewAvailable(context)) {
            sdkInstance.logger.log(3) {
                "$logTag isCampaignEligibleForDisplay() : Web-view cannot be used, either does not exist or is disabled. Cannot render HTML Campaign"
            }
            return EvaluationResult.WEB_VIEW_NOT_AVAILABLE
        }

        sdkInstance.logger.log {
            "$logTag isCampaignEligibleForDisplay(): Minimum delay between same campaign check passed."
        }
        return EvaluationResult.SUCCESS
    }
}
