package com.moengage.core.internal.model.network

/**
 * The common part of a request to the backend.
 */
open class BaseRequest
