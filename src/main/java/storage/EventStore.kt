package storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped

/** Milliseconds now. */
fun interface Clock {
    fun now(): Long
}

/** Events older than maxAge milliseconds are removed. */
class StoreConfig(@JvmField val maxAge: Long)

/**
 * The events waiting for upload, the dropped-event counts per log source and reason, and the time
 * of the last metrics upload, in one SQLite database (name null keeps it in memory).
 */
class EventStore(
    private val context: Context,
    name: String?,
    @JvmField val clock: Clock,
    @JvmField val config: StoreConfig,
) : SQLiteOpenHelper(context, name, null, 1) {
    val namespace: String get() = context.packageName

    override fun onCreate(db: SQLiteDatabase) {
        // Event rows carry only the transport name and a timestamp; StoreQuery reads the names.
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
        // The key (log_source, reason) allows only one row per pair, which recordDropped relies
        // on.
        db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        // The single state row is set to now, so the first metrics window starts when the database
        // is created, not at 0.
        db.execSQL("INSERT INTO global_log_event_state (last_metrics_upload_ms) VALUES (?)", arrayOf<Any>(clock.now()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * writableDatabase opens or creates the database on first use, running onCreate, and throws if
     * it can't.
     */
    fun database(): SQLiteDatabase = writableDatabase

    /** Adds count to the events dropped for reason from logSource. */
    fun recordDropped(count: Int, reason: LogEventDropped.Reason, logSource: String) {
        val db = database()
        // Update first, then insert only when no row matched. Recording 3 and then 2 for the same
        // source and reason leaves one row holding 5.
        val update = db.compileStatement(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?"
        )
        update.bindLong(1, count.toLong())
        update.bindString(2, logSource)
        update.bindLong(3, reason.number.toLong())
        if (update.executeUpdateDelete() == 0) {
            val row = ContentValues()
            row.put("log_source", logSource)
            row.put("reason", reason.number)
            row.put("events_dropped_count", count)
            db.insert("log_event_dropped", null, row)
        }
    }

    fun lastMetricsUpload(): Long =
        useCursor(database().rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state", null)) {
            // 0 when the state row is missing.
            if (it.moveToFirst()) it.getLong(0) else 0L
        } as Long

    /** Runs query in a transaction that is kept only when query returns. */
    fun runInTransaction(query: (SQLiteDatabase) -> Any?): Any? {
        val db = database()
        // If query throws, setTransactionSuccessful is skipped and endTransaction rolls back; the
        // exception still propagates.
        db.beginTransaction()
        try {
            val result = query(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /** Reads cursor with reader and closes it. */
        fun useCursor(cursor: Cursor, reader: (Cursor) -> Any?): Any? = cursor.use(reader)
    }
}
