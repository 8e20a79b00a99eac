package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
    /**
     * Null when handler creation throws, so callers must handle a missing handler.
     */
    val dispatcher = runCatching { newMainHandler(Looper.getMainLooper()).asCoroutineDispatcher() }.getOrNull()

    @Volatile
    private var choreographer: Choreographer? = null

    // Prefers an asynchronous handler; falls back to a plain one when the hidden constructor is missing.
    fun newMainHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, createAsync is used. A reflection failure here isn't caught and
            // leaves dispatcher null.
            return Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper) as Handler
        }
        val constructor = try {
            Handler::class.java.getDeclaredConstructor(
                Looper::class.java,
                Handler.Callback::class.java,
                Boolean::class.javaPrimitiveType,
            )
        } catch (e: NoSuchMethodException) {
            return Handler(looper)
        }
        // The third argument, true, marks the handler asynchronous.
        return constructor.newInstance(looper, null, true)
    }
}
