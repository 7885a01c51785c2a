package accessor

/**
 * A selection with its arguments bound as parameters.
 */
class WhereClause(val selection: String, val selectionArgs: Array<String>)
