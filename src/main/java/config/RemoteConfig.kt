package config

/**
 * The configuration an SDK instance gets from the backend, with its defaults until synced:
 * e() the retention of stored records.
 */
class RemoteConfig(private val retentionConfig: RetentionConfig = RetentionConfig()) {

    fun e(): RetentionConfig = retentionConfig
}
