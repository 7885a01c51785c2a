package trigger

import org.json.JSONObject

/**
 * An event the trigger engine evaluates campaigns on: its name and attributes.
 */
class TriggerEventData(private val eventName: String, private val attributes: JSONObject = JSONObject()) {
    fun eventName(): String = eventName

    fun attributes(): JSONObject = attributes

    override fun toString(): String = "TriggerEventData(eventName=$eventName, attributes=$attributes)"
}
