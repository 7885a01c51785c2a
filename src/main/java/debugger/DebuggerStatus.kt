package debugger

/**
 * State of a debugger session.
 */
internal enum class DebuggerStatus
