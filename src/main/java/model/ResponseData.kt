package model

/**
 * An answer's code and body; isParseError when a successful answer could not be parsed.
 */
class ResponseData(val code: Int, val body: String, val isParseError: Boolean)
