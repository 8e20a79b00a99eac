package metrics

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped

/** Events dropped from one log source for one reason. */
data class DroppedEvents(val logSource: String, val reason: LogEventDropped.Reason, val count: Long)

/**
 * The dropped-event metrics of a window (from the last metrics upload to now): one entry
 * per log source and reason, the totals per log source, and the app's namespace.
 */
class MetricsSnapshot(
    @JvmField val window: LongRange?,
    @JvmField val entries: List<DroppedEvents>,
    @JvmField val totals: Map<String, Long>?,
    @JvmField val namespace: String,
) {
    /**
     * DEFAULT_DROPPED has neither a window nor totals, so readers must handle both as null.
     */
    companion object {
        /** Nothing dropped. */
        @JvmField
        val DEFAULT_DROPPED = MetricsSnapshot(null, emptyList(), null, "")
    }
}
