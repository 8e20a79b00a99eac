package storage

import android.database.sqlite.SQLiteDatabase

import com.google.android.datatransport.runtime.TransportContext

/** A query run in the store's transaction; kind 0 lists the transports that have events stored. */
class StoreQuery(@JvmField val kind: Int) : (SQLiteDatabase) -> Any? {
    /**
     * DISTINCT lists each transport once, however many events it has.
     */
    override fun invoke(db: SQLiteDatabase): Any? =
        EventStore.useCursor(db.rawQuery("SELECT DISTINCT transport_name FROM events", null)) { cursor ->
            val transports = ArrayList<TransportContext>()
            while (cursor.moveToNext()) {
                // Only the backend name comes from the row.
                transports.add(TransportContext.builder().setBackendName(cursor.getString(0)).build())
            }
            transports
        }
}
