package runnables

import app.billing.MainThreadPoster

/**
 * Hands [value] to the poster's flow; MainThreadPoster posts it to the main thread.
 */
class SharedRunnable(private val poster: MainThreadPoster, kind: Int, private val value: Any?) : Runnable {
    override fun run() {
        // Emits on whatever thread runs this runnable; the hop to the main thread happens where it
        // is posted.
        poster.flow.emit(value)
    }
}
