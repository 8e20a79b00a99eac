package flows

/**
 * Receives a value that MainThreadPoster delivers on the main thread.
 */
fun interface ValueFlow {
    /**
     * Gets whatever value the poster was handed, untyped, so implementations cast it to the type
     * they expect.
     */
    fun emit(value: Any?)
}
