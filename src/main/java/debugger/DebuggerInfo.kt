/*
 * Immutable value grouping a debugger session's status, log level, time window, workspace,
 * environment, device identifiers and time zone.
 */
package debugger

internal data class DebuggerInfo(
    val subject: String,
    val debuggerStatus: DebuggerStatus,
    val logLevel: String,
    val startTime: String,
    val endTime: String,
    val workspaceId: String,
    val environment: String,
    val deviceId: String,
    val uniqueId: String,
    val timeZone: String
)
