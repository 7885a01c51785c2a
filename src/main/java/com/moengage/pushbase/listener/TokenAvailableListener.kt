package com.moengage.pushbase.listener

import model.TokenResult

/**
 * Told (on the main thread) when a push token is available; a() is onTokenAvailable.
 */
interface TokenAvailableListener {
    fun a(tokenResult: TokenResult)
}
