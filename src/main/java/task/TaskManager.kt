package task

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * The in-app module's background executor.
 */
object TaskManager {
    private val executor = Executors.newSingleThreadExecutor()

    fun executor(): Executor = executor
}
