package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Base of the Java continuations that call a suspend function. The first resume runs
 * invokeSuspend, which makes the call with this continuation as its completion; the call's result,
 * returned at once or resumed later, goes on to the completion.
 */
abstract class BaseContinuation(private val completion: Continuation<Any?>?) : Continuation<Any?> {
    private var started = false

    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    @Throws(Throwable::class)
    abstract fun invokeSuspend(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        // Only the first resume runs invokeSuspend; later resumes carry the suspended call's
        // result on to completion.
        val outcome = if (started) result else {
            started = true
            try {
                // A failed first resume throws here and is passed on as a failure below.
                val value = invokeSuspend(result.getOrThrow())
                // Suspended: the call resumes this continuation later, so nothing is passed on
                // now.
                if (value === COROUTINE_SUSPENDED) return
                Result.success(value)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
        // With no completion, the outcome is dropped.
        completion?.resumeWith(outcome)
    }
}
