package network

/**
 * What the backend answered: a [SuccessResponse] or an [ErrorResponse].
 */
sealed class ApiResponse
