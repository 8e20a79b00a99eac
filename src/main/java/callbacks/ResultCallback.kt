package callbacks

/** Receives a task's result. */
fun interface ResultCallback {
    /**
     * value is whatever the task produced, and may be null.
     */
    fun invoke(value: Any?)
}
