/*
 * Wraps a SQLiteOpenHelper over the fixed TABLES schema, and passes query, insert, update and
 * delete straight through to Android's SQLiteDatabase. TABLES is also read elsewhere:
 * DataTaskHandler uses isCoreTable to pick the tables it clears.
 */
package app.database

import accessor.QueryParams
import accessor.WhereClause
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An SDK instance's SQLite database, its tables created on first use.
 */
class LocalDatabase(context: Context, val name: String) {

    /**
     * One table: its name, its columns, the columns whose values are stored encrypted when
     * storage encryption is on, and whether the core moves and clears it (a module's table is
     * moved and cleared by its module).
     */
    class Table(val name: String, val columns: String, val encryptedColumns: List<String>, val isCoreTable: Boolean = true)

    /**
     * The database file is opened lazily, on the first readableDatabase or writableDatabase
     * access. onCreate runs only when the file does not exist yet.
     */
    private val helper = object : SQLiteOpenHelper(context, name, null, VERSION) {
        override fun onCreate(db: SQLiteDatabase) {
            // IF NOT EXISTS makes this safe to run again, which onUpgrade relies on. It adds
            // missing tables but never changes the columns of existing ones.
            TABLES.forEach { db.execSQL("CREATE TABLE IF NOT EXISTS ${it.name} (${it.columns})") }
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            onCreate(db)
        }
    }

    /**
     * Cursor column indices follow the projection order. A limit of -1 maps to null, meaning no
     * LIMIT clause; a limit of 5 becomes "5".
     */
    fun query(table: String, queryParams: QueryParams): Cursor {
        return helper.readableDatabase.query(
            table,
            queryParams.projection,
            queryParams.whereClause?.selection,
            queryParams.whereClause?.selectionArgs,
            null,
            null,
            queryParams.sortOrder,
            if (queryParams.limit == -1) null else queryParams.limit.toString()
        )
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the row.
     */
    fun insert(table: String, contentValues: ContentValues): Long {
        return helper.writableDatabase.insert(table, null, contentValues)
    }

    /**
     * A null whereClause updates every row of the table; the result is the number of rows changed.
     */
    fun update(table: String, contentValues: ContentValues, whereClause: WhereClause?): Int {
        return helper.writableDatabase.update(table, contentValues, whereClause?.selection, whereClause?.selectionArgs)
    }

    /**
     * A null whereClause removes every row, which is how logout and user deletion empty whole
     * tables.
     */
    fun delete(table: String, whereClause: WhereClause?): Int {
        return helper.writableDatabase.delete(table, whereClause?.selection, whereClause?.selectionArgs)
    }

    /**
     * StorageProvider calls this when it replaces an instance's accessor.
     */
    fun close() = helper.close()

    companion object {
        // Raising this triggers onUpgrade, which only creates tables that are missing.
        private const val VERSION = 1
        // Autoincrement primary key, prefixed to every table's columns.
        private const val ID = "_id INTEGER PRIMARY KEY AUTOINCREMENT"

        // JvmField exposes the list to Java as a plain static field. INBOX is the one table with
        // isCoreTable false, so deleteUser leaves it to the inbox handler.
        @JvmField
        val TABLES = listOf(
            Table("BATCHES", "$ID, batch_data TEXT, retry_count INTEGER DEFAULT 0, retry_reason TEXT", listOf("batch_data")),
            Table("ATTRIBUTES", "$ID, name TEXT, value TEXT, last_tracked_time INTEGER, datatype TEXT", listOf("value")),
            Table("DATA_POINTS", "$ID, gtime INTEGER, details TEXT", listOf("details")),
            Table("DEVICE_ATTRIBUTES", "$ID, attribute_name TEXT, attribute_value TEXT", listOf("attribute_value")),
            Table("INBOX", "$ID, msg TEXT, gtime INTEGER, msgclicked INTEGER DEFAULT 0, msgttl INTEGER, msg_tag TEXT, campaign_id TEXT", listOf("msg"), false),
            Table("KEY_VALUES", "$ID, key TEXT UNIQUE, value TEXT, timestamp INTEGER", listOf("value")),
            Table("PUSH_PAYLOADS", "$ID, campaign_id TEXT, payload TEXT, received_time INTEGER", listOf("payload")),
            Table("CRASH_DATA", "$ID, trace TEXT, crash_time INTEGER, crash_id TEXT", emptyList()),
            Table("SYNCED_CRASHES", "$ID, trace TEXT, synced_time INTEGER", emptyList()),
            Table(
                "CAMPAIGNS",
                "$ID, module TEXT, campaign_id TEXT UNIQUE, path TEXT, last_campaign_time INTEGER, " +
                    "last_sync_time INTEGER, sync_interval INTEGER, last_event_id TEXT",
                listOf("path")
            ),
            Table("TEST_EVENTS", "$ID, campaign_id TEXT, time TEXT, details TEXT", listOf("details")),
            Table("TEST_EVENT_BATCHES", "$ID, batch_id TEXT, batch_data TEXT, time TEXT", listOf("batch_data"))
        )
    }
}
