/*
 * Records events and user attributes for one SDK instance. trackEvent writes each event as a JSON
 * data point (name, attributes, time) into DATA_POINTS. setUserAttribute checks the evaluator's
 * rules and compares the value with the stored ATTRIBUTES row. It then replaces that row and
 * tracks a USER_ATTRIBUTE event. setUniqueId and setAlias both end in setUserAttribute under
 * "unique_id"; only setUniqueId logs out on a changed id. installUpdate keeps "install_tracked"
 * and "app_version" in the instance's preferences.
 */
package helper

import accessor.QueryParams
import accessor.WhereClause
import android.content.Context
import app.core.MoECoreEvaluator
import app.core.SessionHandler
import app.core.StorageProvider
import attributes.UserAttribute
import com.moengage.core.internal.model.SdkInstance
import crash.storage.DbEntityMapper
import entity.AttributeEntity
import entity.DataPointEntity
import model.DeviceAttributeEntity
import org.json.JSONArray
import org.json.JSONObject
import properties.EventProperties
import status.UpdateStatus
import utils.CampaignPriorityHelper

/**
 * Tracks events and user attributes of an instance. Each event is stored as a data point (to be
 * sent in a batch); each attribute's last tracked value is kept in the attribute cache, and a
 * change is tracked as an event.
 */
class CoreHelper(private val sdkInstance: SdkInstance) {

    private val tag = "Core_CoreHelper"
    private val evaluator = MoECoreEvaluator()

    fun trackEvent(context: Context, eventName: String, properties: EventProperties) {
        val now = CampaignPriorityHelper.currentTime()
        // Builds details such as {"event":"INSTALL","attributes":{...},"time":now}. The same now
        // is the row's gtime, so both times agree.
        val details = JSONObject()
            .put("event", eventName)
            .put("attributes", properties.toJson())
            .put("time", now)
        // Id -1 marks an entity not stored yet, so the database assigns the id.
        StorageProvider.getDataAccessor(context, sdkInstance).localDatabase.insert(
            "DATA_POINTS", DbEntityMapper(context, sdkInstance).dataPointToContentValues(DataPointEntity(-1, now, details.toString()))
        )
        sdkInstance.logger.log { "$tag trackEvent() : $eventName" }
    }

    /**
     * Tracks the attribute unless it is blacklisted by the remote config, an empty array, or the
     * value last tracked.
     */
    fun setUserAttribute(context: Context, attribute: UserAttribute) {
        if (!evaluator.isNotBlackListed(attribute, sdkInstance.remoteConfig.blackListedAttributes)
            || evaluator.isAttributeValueEmpty(attribute)
        ) {
            sdkInstance.logger.log(2) { "$tag setUserAttribute() : ${attribute.name()} not tracked" }
            return
        }
        // The value is flattened to text. A JSONArray keeps its JSON text, primitive or object
        // arrays go through JSONArray (intArrayOf(1, 2) gives "[1,2]"), and anything else uses
        // toString.
        val value = when (val any = attribute.value()) {
            is JSONArray -> any.toString()
            is Array<*>, is IntArray, is LongArray, is FloatArray, is DoubleArray, is ShortArray -> JSONArray(any).toString()
            else -> any.toString()
        }
        val last = getAttribute(context, sdkInstance, attribute.name())
        // An attribute never tracked gives a null last value. The comparison is on the flattened
        // text.
        if (!evaluator.isAttributeChanged(
                DeviceAttributeEntity(attribute.name(), value), last?.let { DeviceAttributeEntity(it.name, it.value) }, false
            )
        ) {
            sdkInstance.logger.log { "$tag setUserAttribute() : ${attribute.name()} unchanged" }
            return
        }
        val database = StorageProvider.getDataAccessor(context, sdkInstance).localDatabase
        // Deleting before inserting keeps one row per attribute name.
        database.delete("ATTRIBUTES", WhereClause("name = ?", arrayOf(attribute.name())))
        database.insert(
            "ATTRIBUTES", DbEntityMapper(context, sdkInstance).attributeToContentValues(
                AttributeEntity(attribute.name(), value, CampaignPriorityHelper.currentTime(), dataType(attribute.value()))
            )
        )
        // The event carries the raw value, not the flattened text.
        trackEvent(context, "USER_ATTRIBUTE", EventProperties().addAttribute(attribute.name(), attribute.value()))
    }

    /**
     * Sets the user's unique id, unless the remote config refuses it. A different id means another
     * user: the current one is logged out first.
     */
    fun setUniqueId(context: Context, attribute: UserAttribute) {
        // A null value becomes the empty string before the regex check.
        val uniqueId = attribute.value()?.toString() ?: ""
        if (!evaluator.isUniqueIdAccepted(sdkInstance.remoteConfig.blockedUniqueIdRegex, uniqueId)) {
            sdkInstance.logger.log(2) { "$tag setUniqueId() : $uniqueId not accepted" }
            return
        }
        val current = uniqueId(context, sdkInstance)
        // Logout happens only when a different id is already stored. A first id or the same id
        // skips it; the same id then stops in setUserAttribute as unchanged.
        if (current != null && current != uniqueId) {
            SessionHandler(sdkInstance).logout(context, false)
        }
        setUserAttribute(context, UserAttribute(UNIQUE_ID, uniqueId))
    }

    /**
     * Renames the current user's unique id (the same user, no logout); without one it is set.
     */
    fun setAlias(context: Context, attribute: UserAttribute) {
        val alias = attribute.value()?.toString() ?: ""
        // With no stored id, an alias is handled exactly as a new unique id, including its checks.
        if (uniqueId(context, sdkInstance) == null) {
            setUniqueId(context, attribute)
            return
        }
        if (!evaluator.isUniqueIdAccepted(sdkInstance.remoteConfig.blockedUniqueIdRegex, alias)) return
        // Replaces the id in place with no logout, unlike setUniqueId.
        setUserAttribute(context, UserAttribute(UNIQUE_ID, alias))
    }

    fun identifyUser(context: Context, identifiers: Map<String, String>) {
        identifiers.forEach { (name, value) -> setUserAttribute(context, UserAttribute(name, value)) }
    }

    /**
     * Tracks INSTALL once, or UPDATE with the version the app had before.
     */
    fun installUpdate(context: Context, status: UpdateStatus) {
        val preference = StorageProvider.getDataAccessor(context, sdkInstance).preference
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
        when (status) {
            UpdateStatus.INSTALL -> {
                // Returning here also skips the app_version update below.
                if (preference.getBoolean("install_tracked", false)) {
                    sdkInstance.logger.log { "$tag installUpdate() : install already tracked" }
                    return
                }
                trackEvent(context, "INSTALL", EventProperties().addAttribute("version", version))
                preference.putBoolean("install_tracked", true)
            }
            UpdateStatus.UPDATE -> trackEvent(
                context, "UPDATE", EventProperties()
                    .addAttribute("from_version", preference.getLong("app_version", -1))
                    .addAttribute("to_version", version)
            )
        }
        // Saves the current version so the next UPDATE can report it as from_version.
        preference.putLong("app_version", version)
    }

    /**
     * Names the datatype column value: 5 gives "number", true gives "boolean", null gives
     * "string", and any array gives "array".
     */
    private fun dataType(value: Any?): String = when (value) {
        is Boolean -> "boolean"
        is Number -> "number"
        is String, null -> "string"
        else -> "array"
    }

    companion object {
        const val UNIQUE_ID = "unique_id"

        fun getAttribute(context: Context, sdkInstance: SdkInstance, name: String): AttributeEntity? {
            StorageProvider.getDataAccessor(context, sdkInstance).localDatabase.query(
                "ATTRIBUTES",
                QueryParams(arrayOf("_id", "name", "value", "last_tracked_time", "datatype"), WhereClause("name = ?", arrayOf(name)))
            ).use {
                // Only the first matching row is read; no row gives null.
                return if (it.moveToFirst()) DbEntityMapper(context, sdkInstance).getAttributeEntity(it) else null
            }
        }

        /**
         * Null when no unique id attribute has been stored.
         */
        fun uniqueId(context: Context, sdkInstance: SdkInstance): String? = getAttribute(context, sdkInstance, UNIQUE_ID)?.value
    }
}
