package storage

import android.database.Cursor

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped

import metrics.DroppedEvents
import model.MetricsBuilder

/**
 * Reads the rows of `log_event_dropped` (log_source, reason, events_dropped_count) into [builder]:
 * one entry per row, the totals per log source, the window from the last metrics upload to now and
 * the app's namespace (kind 2, the one reader here).
 */
class CursorReader(
    private val store: EventStore,
    private val droppedPerSource: HashMap<String, Long>,
    private val builder: MetricsBuilder,
    @JvmField val kind: Int,
) : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? {
        // Fetched once, not for every row.
        val reasons = LogEventDropped.Reason.values()
        while (cursor.moveToNext()) {
            val logSource = cursor.getString(0)
            val reasonNumber = cursor.getInt(1)
            val count = cursor.getLong(2)
            // A reason number with no enum entry is counted as REASON_UNKNOWN.
            val reason = reasons.firstOrNull { it.number == reasonNumber } ?: LogEventDropped.Reason.REASON_UNKNOWN
            // builder.entries must already be set by the caller; it is null by default.
            builder.entries!!.add(DroppedEvents(logSource, reason, count))
            // Sums across reasons, e.g. rows (a, 1, 3) and (a, 2, 4) give a total of 7 for a.
            droppedPerSource[logSource] = (droppedPerSource[logSource] ?: 0L) + count
        }
        builder.totals = droppedPerSource
        // The window ends at now, read after the rows, from the store's clock.
        builder.window = store.lastMetricsUpload()..store.clock.now()
        builder.namespace = store.namespace
        return builder.build()
    }
}
