/*
 * Mutable parts that build freezes, substituting empty defaults for missing entries and namespace.
 */
package model

import metrics.DroppedEvents
import metrics.MetricsSnapshot

/** Collects the parts of a [MetricsSnapshot]. */
class MetricsBuilder {
    @JvmField var window: LongRange? = null
    /**
     * Must be non-null before CursorReader adds rows.
     */
    @JvmField var entries: MutableList<DroppedEvents>? = null
    @JvmField var totals: Map<String, Long>? = null
    @JvmField var namespace: String? = null

    fun build() = MetricsSnapshot(window, entries.orEmpty(), totals, namespace.orEmpty())
}
