package app.core

import accessor.DataAccessor
import session.AppState
import session.SessionRecord

/**
 * The SDK's own records in an instance's preferences: the last config sync, the remote config it
 * got and the app state last recorded.
 */
class MetaHandler(private val dataAccessor: DataAccessor) {

    fun lastSyncTime(): Long = dataAccessor.preference.getLong("last_config_sync_time", 0)

    fun storeLastSyncTime(time: Long) = dataAccessor.preference.putLong("last_config_sync_time", time)

    fun getRemoteConfig(): String? = dataAccessor.preference.getString("remote_configuration", null)

    fun storeRemoteConfig(config: String) = dataAccessor.preference.putString("remote_configuration", config)

    fun getSessionRecord(): SessionRecord? {
        val state = dataAccessor.preference.getString("app_state", null) ?: return null
        return SessionRecord(AppState.valueOf(state), dataAccessor.preference.getString("app_state_time", "")!!)
    }

    fun storeSessionRecord(record: SessionRecord) {
        dataAccessor.preference.putString("app_state", record.state!!.name)
        dataAccessor.preference.putString("app_state_time", record.lastUpdated)
    }
}
