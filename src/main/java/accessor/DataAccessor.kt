package accessor

import app.database.LocalDatabase
import core.storage.Preferences

/**
 * An SDK instance's storage: its preferences and its database.
 */
class DataAccessor(val preference: Preferences, val localDatabase: LocalDatabase)
