package properties

import org.json.JSONObject

/**
 * The attributes of an event to track.
 */
class EventProperties {

    private val attributes = JSONObject()

    fun addAttribute(name: String, value: Any?): EventProperties {
        attributes.put(name, value ?: JSONObject.NULL)
        return this
    }

    fun toJson(): JSONObject = attributes
}
