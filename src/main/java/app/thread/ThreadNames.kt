package app.thread

internal object ThreadNames {
    fun isInstanceThread(threadName: String): Boolean {
        return threadName.contains("Instance")
    }

    /**
     * Matches every name from buildInstanceName, with or without an instance id.
     */
    fun isMoEngageThread(threadName: String): Boolean {
        return threadName.startsWith("MoEngage")
    }

    /*
        Returns the third dash-separated part of an instance thread name
        (MoEngage-Instance-<instanceId>-...), or null for other thread names.
     */
    fun extractTag(threadName: String): String? {
        // For example, "MoEngage-Instance-abc-db" gives "abc". A name with fewer than three
        // dash-separated parts gives null.
        return if (isInstanceThread(threadName)) {
            threadName.split("-").getOrNull(2)
        } else null
    }

    fun buildThreadName(tag: String, index: Int): String = "$tag-$index"

    /**
     * Builds a thread name.
     *
     * @param tag optional tag appended to the thread name.
     * @param instanceId optional instance id of the SDK.
     * @return A thread name with the provided tag and instance id.
     */
    fun buildInstanceName(tag: String?, instanceId: String?): String {
        // For example, tag "db" and id "abc" give "MoEngage-Instance-abc-db". With no id they give
        // "MoEngage-db", or "MoEngage" if the tag is also null.
        if (instanceId == null) {
            return if (tag != null) "MoEngage-$tag" else "MoEngage"
        }
        return if (tag != null) "MoEngage-Instance-$instanceId-$tag" else "MoEngage-Instance-$instanceId"
    }
}
