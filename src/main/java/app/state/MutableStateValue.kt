/*
 * Holds one value in a volatile field written through an atomic field updater, plus a generation
 * counter guarded by the instance lock. setState skips equal values and makes the counter odd
 * while its update is open. A concurrent update that finds it odd adds two instead.
 */
package app.state

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/** A thread-safe state value. */
class MutableStateValue<T : Any?>(initialValue: T) : StateSlotBase(), StateValue<T> {
    /**
     * Even when no update is open, and odd from an update's first bump until that update closes
     * it.
     */
    internal var stateChangeGeneration = 0

    /** Sets the state; a null value is stored as [NULL]. */
    fun setState(newValue: T?) {
        val newState = newValue ?: NULL
        var generation: Int
        synchronized(this) {
            if (STATE_UPDATER.get(this) == newState) return
            STATE_UPDATER.set(this, newState)
            generation = stateChangeGeneration
            // An odd generation means another update is in progress; it will see the bump.
            if (generation and 1 != 0) {
                generation += 2
                stateChangeGeneration = generation
                return
            }
            generation++
            stateChangeGeneration = generation
        }
        // Re-reads the counter until nothing bumped it since the last read, then makes it even.
        // Example: 0→1, a concurrent set gives 3, 3≠1 is adopted, then 4 is written.
        while (true) {
            synchronized(this) {
                val current = stateChangeGeneration
                if (current == generation) {
                    generation++
                    stateChangeGeneration = generation
                    return
                }
                generation = current
            }
        }
    }

    @Volatile private var `_state$volatile` = initialValue

    companion object {
        internal val STATE_UPDATER =
            AtomicReferenceFieldUpdater.newUpdater(
                MutableStateValue::class.java,
                Any::class.java,
                "_state\$volatile",
            )
    }
}
