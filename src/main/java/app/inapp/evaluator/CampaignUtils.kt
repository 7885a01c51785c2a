/*
 * Provides extension checks that classify in-app campaigns and payloads by string or enum
 * comparison, and converts a campaign payload into a config meta object. The conversion picks the
 * result type from the payload's runtime subclass. For the non-intrusive subclass it also checks
 * the payload's inAppType.
 */
package app.inapp.evaluator

import campaign.InAppCampaignWrapper
import com.moengage.core.internal.model.SdkInstance
import configmeta.LegacyConfigMeta
import configmeta.NonIntrusiveConfigMeta
import configmeta.PayloadConfigMeta
import configmeta.StandardConfigMeta
import model.CampaignPayload
import model.NonIntrusivePayload
import model.SelfHandledPayload
import model.TemplatePayload
import types.CampaignTemplateType

/**
 * Reads inAppType from the payload itself. The wrapper check below reads it from the campaign meta
 * instead, and the comparison is exact and case-sensitive.
 */
internal fun CampaignPayload.isNonIntrusivePayload(): Boolean =
    this.inAppType() == "NON_INTRUSIVE"


internal fun InAppCampaignWrapper.isNonIntrusiveCampaign(): Boolean =
    this.campaignMeta().inAppType() == "NON_INTRUSIVE"


/**
 * CampaignEvaluator uses this check to require an available WebView before an HTML campaign can
 * pass evaluation.
 */
internal fun InAppCampaignWrapper.isHtmlCampaign(): Boolean =
    this.campaignMeta().templateType() == CampaignTemplateType.HTML


/**
 * The concrete config meta type follows the payload subclass. Every branch takes its first
 * argument from sdkInstance.instanceMeta.instanceId.
 */
internal fun CampaignPayload.toInAppConfigMeta(sdkInstance: SdkInstance): StandardConfigMeta {
    // The when tests runtime types in order, so the first matching subclass decides which config
    // meta is built.
    return when (this) {
        is NonIntrusivePayload ->
            if (this.inAppType() == "NON_INTRUSIVE") {
                // Only a NonIntrusivePayload whose inAppType is exactly "NON_INTRUSIVE" keeps its
                // position. For example, the same subclass with inAppType "GENERAL" drops to the
                // plain branch below.
                NonIntrusiveConfigMeta(
                    sdkInstance.instanceMeta.instanceId,
                    this.campaignId(),
                    ViewUtils.getContainerId(this),
                    this.supportedOrientations(),
                    this.position(),
                    this.templateType(),
                    this.inAppType(),
                    this.campaignName(),
                    this.campaignContext(),
                    this.primaryContainer()
                )
            } else {
                // Same arguments as the non-intrusive branch, minus the position.
                StandardConfigMeta(
                    sdkInstance.instanceMeta.instanceId,
                    this.campaignId(),
                    ViewUtils.getContainerId(this),
                    this.supportedOrientations(),
                    this.templateType(),
                    this.inAppType(),
                    this.campaignName(),
                    this.campaignContext(),
                    this.primaryContainer()
                )
            }

        is TemplatePayload -> PayloadConfigMeta(
            sdkInstance.instanceMeta.instanceId,
            this.templateContent(),
            this,
            this.templateMeta()
        )
        is SelfHandledPayload -> LegacyConfigMeta(
            sdkInstance.instanceMeta.instanceId,
            this,
            ViewUtils.getContainerId(this)
        )
        else -> {
            // Any payload that is none of the three handled subclasses ends here, so callers get
            // an exception rather than a null result.
            throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
        }
    }
}
