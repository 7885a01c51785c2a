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
    val instanceId: String,
    val campaignId: String,
    val containerId: Int,
    val supportedOrientations: Set<Orientation>,
    val templateType: CampaignTemplateType,
    val inAppType: String,
    val campaignName: String,
    val campaignContext: JSONObject?,
    val primaryContainer: JSONObject?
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
    val templateContent: String,
    payload: TemplatePayload,
    val templateMeta: JSONObject?
) : StandardConfigMeta(instanceId, payload.campaignId(), 0, payload.supportedOrientations(), payload.templateType(),
    payload.inAppType(), payload.campaignName(), payload.campaignContext(), null)

/**
 * A self-handled campaign's config meta.
 */
class LegacyConfigMeta(
    instanceId: String,
    val payload: SelfHandledPayload,
    containerId: Int
) : StandardConfigMeta(instanceId, payload.campaignId(), containerId, payload.supportedOrientations(),
    payload.templateType(), payload.inAppType(), payload.campaignName(), payload.campaignContext(), null)

