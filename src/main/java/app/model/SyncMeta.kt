package app.model

import app.sync.SyncTrigger

/**
 * A data sync to schedule: after how many seconds, its work tag and trigger, and extra input.
 */
data class SyncMeta(
    val delaySeconds: Long,
    val tag: String,
    val trigger: SyncTrigger,
    val extras: Map<String, Any?> = emptyMap()
)
