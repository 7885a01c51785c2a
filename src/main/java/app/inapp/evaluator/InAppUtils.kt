package app.inapp.evaluator

import com.moengage.core.internal.model.SdkInstance
import testinapp.CommonMeta

/**
 * Helpers of the in-app module.
 */
internal object InAppUtils {
    /** The test campaign the instance's events belong to. */
    fun commonMeta(sdkInstance: SdkInstance): CommonMeta =
        CommonMeta(InAppModuleProvider.repository(sdkInstance).testInAppSession()?.campaignId)

    fun isSdkEnabled(context: android.content.Context, sdkInstance: SdkInstance): Boolean = isModuleEnabled(context, sdkInstance)

    fun areCampaignPathsEqual(first: json.CampaignPath, second: json.CampaignPath): Boolean =
        first.jsonObject.toString() == second.jsonObject.toString()
}

/**
 * Whether the in-app module runs for the instance: the account's config does not turn it off.
 */
internal fun isModuleEnabled(context: android.content.Context, sdkInstance: SdkInstance): Boolean =
    sdkInstance.remoteConfig.isInAppEnabled
