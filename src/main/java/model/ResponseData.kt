package model

/**
 * An answer's code and body; the callers also say whether a successful answer could not be parsed.
 */
class ResponseData(val code: Int, val body: String, isParseError: Boolean)
