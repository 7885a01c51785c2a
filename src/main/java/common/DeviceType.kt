package common

/**
 * The kind of device the SDK runs on.
 */
enum class DeviceType {
    MOBILE, TV
}
