package session

/**
 * The app state last recorded and when (ISO-8601, DateUtils).
 */
class SessionRecord(val state: AppState?, val lastUpdated: String)
