package app.billing

import app.session.SessionHolder
import com.valnofen.appshell.jsonError
import com.valnofen.appshell.jsonObj
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.JsonElement

/**
 * Answers the page's auth.login once: the session's fields on success, an error otherwise.
 */
class SignInResultCallback(private val callback: (JsonElement) -> Unit, private val adapter: AuthAdapter) : SessionHolder {
    private val answered = AtomicBoolean(false)

    override fun onResult(result: kotlin.Result<ValnofenSession>) {
        // Only the first result passes; any later one is dropped, so the page is answered once.
        if (!answered.compareAndSet(false, true)) return
        result.fold(
            onSuccess = { session ->
                adapter.client.session = session
                // Kind 3 is ResultWriter's user kind (its else branch).
                callback(jsonObj(ResultWriter(3, session)))
            },
            onFailure = { error -> callback(jsonError(error.message ?: "sign-in failed")) },
        )
    }
}
