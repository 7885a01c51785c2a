package com.moengage.core.internal.model.network

/**
 * The common part of a request to the backend: the user, the SDK's version and the platform.
 */
open class BaseRequest(
    val uniqueId: String = "",
    val sdkVersion: Int = 0,
    val platformInfo: PlatformInfo = PlatformInfo("ANDROID", null),
    val networkConfig: Any? = null
)

/**
 * The platform a request comes from, and the OS type when the host app sets one.
 */
class PlatformInfo(val platformType: String, val osType: String?)
