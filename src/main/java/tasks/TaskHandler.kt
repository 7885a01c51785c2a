package tasks

import app.thread.NamedThreadFactory
import app.thread.ThreadNames
import com.moengage.core.internal.logger.Logger
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs an instance's tasks one after another on its own background thread, named
 * "MoEngage-Instance-<instanceId>-<n>"; a task that fails is logged. The thread is made on first
 * use.
 */
class TaskHandler(private val instanceId: String, private val logger: Logger) {

    private val pendingTags: MutableSet<String> = Collections.synchronizedSet(HashSet())

    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(
            NamedThreadFactory.create(ThreadNames.buildInstanceName(null, instanceId))
        )
    }

    /**
     * Queues [task]; false when a synchronous task of the same tag is already waiting or running.
     */
    fun submitTask(task: SdkTask): Boolean {
        if (task.isSynchronous && !pendingTags.add(task.tag)) return false
        executor.execute {
            try {
                task.runnable()
            } catch (t: Throwable) {
                logger.log(1, t) { "Core_TaskHandler ${task.tag} failed" }
            } finally {
                if (task.isSynchronous) pendingTags.remove(task.tag)
            }
        }
        return true
    }

    fun post(block: () -> Unit) {
        executor.execute(block)
    }
}
