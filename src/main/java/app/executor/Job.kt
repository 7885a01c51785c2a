package app.executor

/**
 * The sync code's name for a [tasks.SdkTask].
 */
typealias Job = tasks.SdkTask
