package com.moengage.core.internal.rest

/**
 * The HTTP method of a request to the backend.
 */
enum class RequestType {
    GET,
    POST
}
