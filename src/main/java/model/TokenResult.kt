package model

/**
 * A push token and the service that issued it.
 */
class TokenResult(val token: String, val pushService: PushService)
