package model

/**
 * A device attribute as last tracked.
 */
class DeviceAttributeEntity(val name: String, val value: String) {

    fun name(): String = name

    fun value(): String = value
}
