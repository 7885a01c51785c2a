package session

/**
 * A recorded app state counts only when there is one.
 */
object StateValidator {
    fun isValid(state: AppState?): Boolean = state != null
}
