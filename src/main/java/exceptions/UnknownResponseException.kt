package exceptions

/**
 * An answer of a kind the parser does not know.
 */
class UnknownResponseException : Exception()
