package model

/**
 * Identity of one SDK instance: its app id, and whether it is the default instance (whose storage
 * names carry no suffix).
 */
class InstanceMeta(val instanceId: String, val isDefaultInstance: Boolean) {

    override fun toString(): String = "InstanceMeta(instanceId='$instanceId', isDefaultInstance=$isDefaultInstance)"
}
