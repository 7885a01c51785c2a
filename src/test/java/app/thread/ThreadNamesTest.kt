/*
 * Checks the thread-name rules. buildInstanceName joins the prefix, "Instance-" with the id, and
 * the tag with hyphens, dropping each missing part. extractTag recovers the id only from names
 * that carry the instance part. NamedThreadFactory appends a counter that starts at 1.
 */
package app.thread

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ThreadNamesTest {
    @Test
    fun instanceNamesWithAndWithoutIdAndTag() {
        assertEquals("MoEngage-Instance-abc-db", ThreadNames.buildInstanceName("db", "abc"))
        assertEquals("MoEngage-Instance-abc", ThreadNames.buildInstanceName(null, "abc"))
        assertEquals("MoEngage-db", ThreadNames.buildInstanceName("db", null))
        assertEquals("MoEngage", ThreadNames.buildInstanceName(null, null))
    }

    @Test
    fun extractTagReadsTheInstanceIdOfInstanceThreadsOnly() {
        assertEquals("abc", ThreadNames.extractTag(ThreadNames.buildInstanceName("db", "abc")))
        assertNull(ThreadNames.extractTag("MoEngage-db"))
    }

    @Test
    fun factoryNumbersItsThreadsFromOne() {
        val factory = NamedThreadFactory.create("MoEngage-db")
        assertEquals("MoEngage-db-1", factory.newThread {}.name)
        assertEquals("MoEngage-db-2", factory.newThread {}.name)
    }
}
