package session

/**
 * Whether the app is on screen.
 */
enum class AppState {
    FOREGROUND,
    BACKGROUND
}
