package app.state

/** Stands for a null state, so the stored state itself is never null. */
internal object NULL {
    /**
     * Gives a readable name in logs instead of an object hash.
     */
    override fun toString() = "NULL"
}
