/*
 * Runs one of several click actions chosen by kind, casting target to the type that action needs,
 * so a kind paired with a target of another type fails with a ClassCastException on click. The
 * actions clear a text field, forward a plain click, toggle password masking, forward retry or
 * dismiss clicks, or start a browser sign-in that registers its callback before the page opens.
 */
package app.dispatch

import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.valnofen.appshell.ui.LoadIssueView
import com.valnofen.appshell.ui.ServerUrlSwitcherSheet

import common.Urls

import format.Strings

import launch.LaunchHandle

import androidx.browser.customtabs.CustomTabsIntent

import java.util.Locale
import java.util.concurrent.atomic.AtomicReference

import app.billing.SignInFragment
import app.billing.MainThreadPoster
import app.billing.Handlers
import app.billing.SdkState

// Shared click handler; [kind] selects which action runs on [target].
class IndexedClickListener(@JvmField val kind: Int, @JvmField val target: Any?) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val h = target as ClearableTextField
                // Nothing happens when there is no input view; refreshState runs only after the
                // text is cleared, so it sees the empty field.
                h.inputField?.let { editText ->
                    editText.text?.clear()
                    h.refreshState()
                }
            }
            1 -> (target as ClickAction).handleClick()
            2 -> {
                val h = target as CredentialsForm
                h.passwordInput?.let { textView ->
                    val cursorPosition = textView.selectionEnd
                    if (h.passwordInput?.transformationMethod is PasswordTransformationMethod) {
                        h.passwordInput.transformationMethod = null
                    } else {
                        h.passwordInput.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (cursorPosition >= 0) {
                        h.passwordInput.setSelection(cursorPosition)
                    }
                    h.updateState()
                }
            }
            3 -> LoadIssueView.onRetryClick(target as LoadIssueView, view)
            4 -> ServerUrlSwitcherSheet.dismissSheet(target as ServerUrlSwitcherSheet, view)
            5 -> {
                (target as com.google.android.material.datepicker.m_2).j()
                throw NullPointerException()
            }
            else -> {
                val h = target as SignInFragment
                // A missing activity, sessionStore or sessionHolder ends the click before the
                // progress bar appears, so no partial UI change is made.
                val ctx = h.activity ?: return
                h.sessionStore ?: return
                val holder = h.sessionHolder ?: return
                h.progressBar?.setVisibility(View.VISIBLE)
                h.statusView?.setVisibility(View.GONE)
                val scheme: String = h.callbackScheme
                val listener = LaunchHandle(holder, 9, h)
                val base = (SdkState.config?.apiBase ?: "https://service.example")
                // The fixed base is used when the config or its apiBase is null; Uri.encode
                // percent-encodes the return target, so scheme "MyApp" gives
                // next=MyApp%3A%2F%2Fauth.
                val authUrl = Strings.concat(Urls.normalize(base), "/login?next=", Uri.encode(scheme + "://auth"))
                // The listener is stored under the lower-cased scheme before the browser opens, so
                // "MyApp" and "myapp" share one entry and a later sign-in with that scheme
                // replaces it.
                Handlers.callbacks.put(scheme.lowercase(Locale.ROOT), MainThreadPoster(listener, AtomicReference<Any?>(null)))
                val intent = CustomTabsIntent.Builder().build().also {
                    it.intent.putExtra("com.android.browser.application_id", ctx.packageName)
                }
                intent.launchUrl(ctx, Uri.parse(authUrl))
            }
        }
    }
}
