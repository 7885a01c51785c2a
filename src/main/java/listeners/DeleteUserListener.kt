package listeners

/**
 * Told on the main thread whether the user's deletion went through.
 */
interface DeleteUserListener {
    fun onResult(isSuccess: Boolean)
}
