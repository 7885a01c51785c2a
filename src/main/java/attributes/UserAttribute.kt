package attributes

/**
 * A user attribute to track: its name and value (a string, number, boolean, array or JSONArray).
 */
class UserAttribute(private val name: String, private val value: Any?) {

    fun name(): String = name

    fun value(): Any? = value
}
