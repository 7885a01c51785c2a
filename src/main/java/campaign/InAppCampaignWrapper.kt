package campaign

import model.InAppPosition
import enums.Orientation
import org.json.JSONArray
import org.json.JSONObject
import types.CampaignTemplateType
import types.CampaignType

/**
 * A campaign from the campaign meta sync, as the backend sends it.
 */
typealias Campaign = InAppCampaignWrapper

/**
 * A campaign's meta (when, where and how often it may show) with its display state.
 */
class InAppCampaignWrapper(private val campaignMeta: CampaignMeta, private val campaignState: CampaignState) {
    fun campaignMeta(): CampaignMeta = campaignMeta

    fun campaignState(): CampaignState = campaignState

    val campaign: CampaignMeta
        get() = campaignMeta

    /** "general" (shown on request) or "smart" (triggered by an event). */
    val category: String
        get() = campaignMeta.json.optString("category", if (campaignMeta.trigger != null) "smart" else "general")

    override fun toString(): String = "InAppCampaignWrapper(meta=$campaignMeta, state=$campaignState)"
}

class CampaignMeta(
    val campaignId: String,
    private val expiryTime: Long,
    private val templateType: CampaignTemplateType,
    val inAppType: String,
    private val campaignType: CampaignType,
    private val position: InAppPosition?,
    private val supportedOrientations: Set<Orientation>,
    private val displayControl: DisplayControl,
    private val deliveryControl: DeliveryControl,
    val trigger: Trigger?,
    val delay: Long,
    val json: JSONObject
) {

    fun campaignId(): String = campaignId

    fun expiryTime(): Long = expiryTime

    fun templateType(): CampaignTemplateType = templateType

    fun inAppType(): String = inAppType

    fun campaignType(): CampaignType = campaignType

    fun position(): InAppPosition? = position

    fun supportedOrientations(): Set<Orientation> = supportedOrientations

    fun displayControl(): DisplayControl = displayControl

    fun deliveryControl(): DeliveryControl = deliveryControl

    override fun toString(): String = json.toString()
}

/**
 * What triggers a campaign: its condition, such as {"event_name": "ADD_TO_CART"}.
 */
class Trigger(val type: JSONObject)

class DisplayControl(private val rules: Rules) {
    fun rules(): Rules = rules
}

/**
 * The screens and contexts a campaign may show on; empty means any.
 */
class Rules(private val screenNames: Set<String>, private val contexts: Set<String>) {
    fun screenNames(): Set<String> = screenNames

    fun contexts(): Set<String> = contexts
}

class DeliveryControl(private val frequencyCapping: FrequencyCapping) {
    fun frequencyCapping(): FrequencyCapping = frequencyCapping
}

/**
 * How often a campaign may show: at most maxCount times (0: no limit), minimumDelay ms apart,
 * and whether the global delay between campaigns applies to it.
 */
class FrequencyCapping(private val ignoreGlobalDelay: Boolean, private val maxCount: Long, private val minimumDelay: Long) {
    fun ignoreGlobalDelay(): Boolean = ignoreGlobalDelay

    fun maxCount(): Long = maxCount

    fun minimumDelay(): Long = minimumDelay
}

/**
 * How many times a campaign was shown, and when last (ms).
 */
class CampaignState(private val showCount: Long, private val lastShowTime: Long) {
    fun showCount(): Long = showCount

    fun lastShowTime(): Long = lastShowTime

    override fun toString(): String = "CampaignState(showCount=$showCount, lastShowTime=$lastShowTime)"
}

internal fun JSONArray?.strings(): Set<String> =
    if (this == null) emptySet() else (0 until length()).map { getString(it) }.toSet()
