package task

/**
 * The test in-app code's name for a [tasks.SdkTask].
 */
typealias TaskJob = tasks.SdkTask
