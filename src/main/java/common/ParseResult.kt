package common

import model.ResponseData

/**
 * What parsing a backend answer gave.
 */
sealed class ParseResult

class SuccessResult(val data: Any) : ParseResult()

/**
 * A failed call or answer: a message for the user, or the answer's code and body.
 */
class ErrorResult(val message: String? = null, val responseData: ResponseData? = null) : ParseResult() {
    constructor(responseData: ResponseData) : this(null, responseData)
}
