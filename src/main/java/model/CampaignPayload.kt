/*
 * Models a campaign ready to show in three kinds: native, HTML and self-handled. Each subclass
 * fixes its template type when it calls the base constructor, so callers never pass it. The base
 * keeps the fields every kind shares, and the subclasses add their own content. Only campaignId is
 * public as a property; the other fields are private and are read through the accessor functions.
 */
package model

import enums.Orientation
import org.json.JSONObject
import types.CampaignTemplateType

/**
 * A campaign ready to show: what the campaign fetch answers.
 */
abstract class CampaignPayload(
    val campaignId: String,
    private val campaignName: String,
    private val templateType: CampaignTemplateType,
    private val inAppType: String,
    private val supportedOrientations: Set<Orientation>,
    private val campaignContext: JSONObject?
) {
    /**
     * Returns the same value as the public campaignId property.
     */
    fun campaignId(): String = campaignId

    fun campaignName(): String = campaignName

    /**
     * The subclass chooses this value: NATIVE for NonIntrusivePayload, HTML for TemplatePayload
     * and SELF_HANDLED for SelfHandledPayload.
     */
    fun templateType(): CampaignTemplateType = templateType

    fun inAppType(): String = inAppType

    fun supportedOrientations(): Set<Orientation> = supportedOrientations

    /**
     * Nullable, so every reader has to handle a missing context.
     */
    fun campaignContext(): JSONObject? = campaignContext

    /**
     * Prints only the id, template type and in-app type. javaClass.simpleName names the concrete
     * subclass, so the output reads like "TemplatePayload(campaignId=…, templateType=HTML, …)".
     */
    override fun toString(): String = "${javaClass.simpleName}(campaignId=$campaignId, templateType=$templateType, inAppType=$inAppType)"
}

/**
 * A native campaign: its primary container of widgets, and for a nudge its position.
 */
class NonIntrusivePayload(
    campaignId: String,
    campaignName: String,
    inAppType: String,
    supportedOrientations: Set<Orientation>,
    campaignContext: JSONObject?,
    private val position: InAppPosition?,
    private val primaryContainer: JSONObject?
) : CampaignPayload(campaignId, campaignName, CampaignTemplateType.NATIVE, inAppType, supportedOrientations, campaignContext) {
    /**
     * Nullable; code that places the view must handle null.
     */
    fun position(): InAppPosition? = position

    /**
     * Nullable JSON of the widget tree; a caller building views has to check it first.
     */
    fun primaryContainer(): JSONObject? = primaryContainer
}

/**
 * An HTML campaign: its page and the template's meta.
 */
class TemplatePayload(
    campaignId: String,
    campaignName: String,
    inAppType: String,
    supportedOrientations: Set<Orientation>,
    campaignContext: JSONObject?,
    private val templateContent: String,
    private val templateMeta: JSONObject?
) : CampaignPayload(campaignId, campaignName, CampaignTemplateType.HTML, inAppType, supportedOrientations, campaignContext) {
    /**
     * Never null, though it may be empty.
     */
    fun templateContent(): String = templateContent

    fun templateMeta(): JSONObject? = templateMeta
}

/**
 * A campaign the app draws itself.
 */
class SelfHandledPayload(
    campaignId: String,
    campaignName: String,
    inAppType: String,
    supportedOrientations: Set<Orientation>,
    campaignContext: JSONObject?
) : CampaignPayload(campaignId, campaignName, CampaignTemplateType.SELF_HANDLED, inAppType, supportedOrientations, campaignContext)
