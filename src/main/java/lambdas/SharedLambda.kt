package lambdas

import android.os.Handler
import android.os.Looper

/**
 * Makes the main looper's Handler (Handlers.mainHandler).
 */
class SharedLambda(kind: Int) : () -> Any {
    /**
     * Each call makes a new Handler; keep the result to share one.
     */
    override fun invoke(): Any = Handler(Looper.getMainLooper())
}
