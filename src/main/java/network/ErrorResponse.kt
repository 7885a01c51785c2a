package network

/**
 * Any other answer: its HTTP status and body, or -100 when the backend could not be reached.
 */
class ErrorResponse(val code: Int, val body: String) : ApiResponse()
