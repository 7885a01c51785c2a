package accessor

/**
 * What a query reads: the columns (in the order the readers take them by position), the rows,
 * their order and how many (-1 for all).
 */
data class QueryParams(
    val projection: Array<String>,
    val whereClause: WhereClause? = null,
    val sortOrder: String? = null,
    val limit: Int = -1
)
