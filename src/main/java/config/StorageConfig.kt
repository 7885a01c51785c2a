package config

import settings.EncryptionOptions
import settings.EncryptionSettings

/**
 * The configuration an SDK instance is initialised with. Storage encryption is off unless set.
 */
class StorageConfig(val appId: String) {

    /** The backend's address; the initializer sets the engagement_base_url setting when none is given. */
    var baseUrl: String? = null

    /** When the instance's data is sent. */
    var dataSync = DataSyncConfig()

    /** The push settings. */
    var push = PushConfig()

    /** The in-app settings. */
    var inApp = InAppConfig()

    /** Whether the instance's storage is encrypted. */
    var encryptionSettings = EncryptionSettings(EncryptionOptions(false))
}
