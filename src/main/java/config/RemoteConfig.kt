package config

import org.json.JSONArray
import org.json.JSONObject

/**
 * The configuration an SDK instance gets from the backend, with its defaults until synced:
 * the retention of stored records, the unique ids refused (regular expressions), the user
 * attributes not tracked, the screens not tracked, sticky pushes, animated pushes and
 * whether in-app campaigns are on.
 */
class RemoteConfig(
    val retentionConfig: RetentionConfig = RetentionConfig(),
    val blockedUniqueIdRegex: Set<String> = emptySet(),
    val blackListedAttributes: Set<String> = emptySet(),
    val optedOutScreens: Set<String> = emptySet(),
    val stickyConfig: StickyNotificationConfig = StickyNotificationConfig(),
    val gifConfig: GifConfig = GifConfig(),
    val isInAppEnabled: Boolean = true
) {

    companion object {
        /** Reads the config the backend answers; keys it leaves out keep their defaults. */
        fun fromJson(json: JSONObject): RemoteConfig {
            fun set(key: String): Set<String> {
                val array = json.optJSONArray(key) ?: JSONArray()
                return (0 until array.length()).map { array.getString(it) }.toSet()
            }
            return RemoteConfig(
                if (json.has("synced_crash_retention")) RetentionConfig(json.getLong("synced_crash_retention")) else RetentionConfig(),
                set("unique_id_regex_list"),
                set("blacklisted_attributes"),
                set("opted_out_screens"),
                StickyNotificationConfig(json.optBoolean("ignore_sticky_below_api_31")),
                GifConfig(json.optJSONObject("gif_blacklisted_oems")?.let { oems -> oems.keys().asSequence().associateWith { oems.getInt(it) } } ?: emptyMap()),
                json.optBoolean("inapp_enabled", true)
            )
        }
    }
}
