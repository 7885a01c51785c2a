package json

import org.json.JSONObject

/**
 * A value to put in a [JsonObjectBuilder].
 */
class JsonValue(val value: Any)

object JsonValueFactory {
    fun from(value: Any): JsonValue = JsonValue(value)
}

/**
 * Builds a JSON object field by field.
 */
class JsonObjectBuilder {
    private val json = JSONObject()

    fun put(key: String, value: JsonValue): JsonObjectBuilder {
        json.put(key, value.value)
        return this
    }

    fun build(): CampaignPath = CampaignPath(json)
}
