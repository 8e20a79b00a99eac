/*
 * Handles a sign-in Result that arrives as an untyped value. It hides the fragment's progress bar
 * and passes the result to the session holder. On success it saves the session and dismisses the
 * sheet; on failure it shows the failed-sign-in text followed by the error message, or nothing
 * after the colon when the error has no message.
 */
package launch

import android.view.View
import app.billing.SignInFragment
import app.billing.ValnofenSession
import app.session.SessionHolder
import com.valnofen.appshell.R
import flows.ValueFlow

/**
 * The sign-in result of the sheet's click path (IndexedClickListener): handled as
 * SignInFragment.startLogin handles its own.
 */
class LaunchHandle(private val holder: SessionHolder, kind: Int, private val fragment: SignInFragment) : ValueFlow {
    override fun emit(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        val result = value as Result<ValnofenSession>
        fragment.progressBar?.visibility = View.GONE
        // The holder receives the result before the fragment reacts to it.
        holder.onResult(result)
        result.fold(
            onSuccess = { session ->
                fragment.sessionStore?.saveSession(session)
                fragment.dismiss()
            },
            onFailure = { error ->
                fragment.statusView?.text = fragment.getString(R.string.bteloid_signin_failed) + ": " + (error.message ?: "")
                fragment.statusView?.visibility = View.VISIBLE
            },
        )
    }
}
