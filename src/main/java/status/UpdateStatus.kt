package status

/**
 * Whether the app was just installed or updated.
 */
enum class UpdateStatus {
    INSTALL,
    UPDATE
}
