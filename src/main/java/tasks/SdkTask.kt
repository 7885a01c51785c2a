package tasks

/**
 * One unit of background work for an SDK instance. A synchronous task is unique by [tag]: while
 * one with the same tag waits or runs, another is not queued.
 */
class SdkTask(val tag: String, val isSynchronous: Boolean, val runnable: () -> Unit)
