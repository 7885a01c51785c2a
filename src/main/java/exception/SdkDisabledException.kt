package exception

/**
 * The account or the SDK is disabled.
 */
class SdkDisabledException : Exception()
