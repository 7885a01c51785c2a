/*
 * Creates threads named from a fixed tag and a counter kept per factory, so the first thread is
 * "<tag>-1", the next "<tag>-2", and so on; instances are made only through create.
 */
package app.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

internal class NamedThreadFactory private constructor(private val threadTag: String) : ThreadFactory {
    private val counter: AtomicInteger = AtomicInteger(1)

    override fun newThread(runnable: Runnable): Thread {
        return Thread(runnable, ThreadNames.buildThreadName(threadTag, counter.getAndIncrement()))
    }

    companion object Factory {
        fun create(tag: String): NamedThreadFactory {
            return NamedThreadFactory(tag)
        }
    }
}
