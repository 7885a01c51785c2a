package configmeta

import model.InAppPosition
import enums.Orientation
import model.SelfHandledPayload
import model.TemplatePayload
import org.json.JSONObject
import types.CampaignTemplateType

/**
 * What the view layer needs to show a campaign in its container.
 */
open class StandardConfigMeta(
    instanceId: String,
    campaignId: String,
    val containerId: Int,
    supportedOrientations: Set<Orientation>,
    templateType: CampaignTemplateType,
    inAppType: String,
    campaignName: String,
    campaignContext: JSONObject?,
    primaryContainer: JSONObject?
)

/**
 * A nudge's config meta, with its position.
 */
class NonIntrusiveConfigMeta(
    instanceId: String,
    campaignId: String,
    containerId: Int,
    supportedOrientations: Set<Orientation>,
    val position: InAppPosition?,
    templateType: CampaignTemplateType,
    inAppType: String,
    campaignName: String,
    campaignContext: JSONObject?,
    primaryContainer: JSONObject?
) : StandardConfigMeta(instanceId, campaignId, containerId, supportedOrientations, templateType, inAppType, campaignName,
    campaignContext, primaryContainer)

/**
 * An HTML campaign's config meta, with its page.
 */
class PayloadConfigMeta(
    instanceId: String,
    templateContent: String,
    payload: TemplatePayload,
    templateMeta: JSONObject?
) : StandardConfigMeta(instanceId, payload.campaignId(), 0, payload.supportedOrientations(), payload.templateType(),
    payload.inAppType(), payload.campaignName(), payload.campaignContext(), null)

/**
 * A self-handled campaign's config meta.
 */
class LegacyConfigMeta(
    instanceId: String,
    payload: SelfHandledPayload,
    containerId: Int
) : StandardConfigMeta(instanceId, payload.campaignId(), containerId, payload.supportedOrientations(),
    payload.templateType(), payload.inAppType(), payload.campaignName(), payload.campaignContext(), null)

