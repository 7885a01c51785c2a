package network

/**
 * A 2xx answer and its body.
 */
class SuccessResponse(val payload: String) : ApiResponse()
