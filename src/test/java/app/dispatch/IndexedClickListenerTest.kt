/*
 * Drives IndexedClickListener with a different index and target in each test and checks the
 * visible effect: a field cleared and its control hidden, a password shown and masked again, a
 * load retried, the server URL sheet dismissed, and browser sign-in started from the sign-in
 * sheet. The last test runs the whole app through AppHarness, so it also follows the sign-in
 * result from the browser's return link back to the sheet and to the page's callback.
 */
package app.dispatch

import android.content.Intent
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import app.billing.SdkState
import app.billing.SignInFragment
import com.valnofen.appshell.AppShellServerURLSwitcherConfig
import com.valnofen.appshell.ShellWebView
import com.valnofen.appshell.ui.LoadIssueView
import com.valnofen.appshell.ui.ServerUrlSwitcherSheet
import com.valnofen.english.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each kind of IndexedClickListener on views the test builds. */
@RunWith(RobolectricTestRunner::class)
class IndexedClickListenerTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun clearsField() {
        val field = EditText(context).apply { setText("code") }
        val control = View(context)
        IndexedClickListener(0, ClearableTextField(field, control)).onClick(control)
        assertEquals("", field.text.toString())
        assertEquals(View.GONE, control.visibility)
    }

    @Test
    fun revealsAndHidesPassword() {
        val field = EditText(context).apply {
            setText("secret")
            transformationMethod = PasswordTransformationMethod.getInstance()
            // The cursor is placed at 3 so the test can see that revealing the text keeps it
            // there.
            setSelection(3)
        }
        val toggle = View(context)
        val listener = IndexedClickListener(2, CredentialsForm(field, toggle))
        listener.onClick(toggle)
        assertNull(field.transformationMethod)
        assertTrue(toggle.isSelected)
        assertEquals(3, field.selectionEnd)
        // A second click on the same listener masks the text again and clears the toggle's
        // selected state.
        listener.onClick(toggle)
        assertTrue(field.transformationMethod is PasswordTransformationMethod)
        assertFalse(toggle.isSelected)
    }

    @Test
    fun retriesLoad() {
        var retries = 0
        val view = LoadIssueView(context, ShellWebView.LoadIssue.Network) { retries++ }
        IndexedClickListener(3, view).onClick(view)
        assertEquals(1, retries)
    }

    @Test
    fun closesUrlSheetAndSignsIn() {
        // Clears SDK configuration that other tests may have left before the app starts.
        SdkState.config = null
        val app = AppHarness.start()
        val fragments = app.activity.supportFragmentManager
        val urlSheet = ServerUrlSwitcherSheet(AppShellServerURLSwitcherConfig({ null }, "https://p.example", null, { true }))
        urlSheet.show(fragments, "url")
        app.idle()
        // The clicked view is passed as null; these targets act without it.
        IndexedClickListener(4, urlSheet).onClick(null)
        // Dismissal does not finish inside onClick, so the test waits until the tag is gone.
        assertTrue(app.waitUntil { fragments.findFragmentByTag("url") == null })

        // The page asks for login with callback id k, which makes the app show the sign-in sheet.
        app.send("""{"module":"auth","action":"login","callbackId":"k","params":{}}""")
        assertTrue(app.waitUntil { fragments.findFragmentByTag("ValnofenSignInSheet")?.view != null })
        val sheet = fragments.findFragmentByTag("ValnofenSignInSheet") as SignInFragment
        IndexedClickListener(6, sheet).onClick(null)
        // Skips whatever else the app started until it reaches the browser intent.
        val tab = generateSequence { shadowOf(app.activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The return link is passed URL-encoded in the next parameter.
        assertEquals(AppHarness.server + "/login?next=valnofenenglish%3A%2F%2Fauth", tab.dataString)
        assertEquals(View.VISIBLE, sheet.progressBar!!.visibility)
        // The browser comes back without a token: the result reaches the sheet and the page.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("valnofenenglish://auth")))
        assertTrue(app.waitUntil { app.scripts.any { it.contains("_callback(\"k\", {\"error\":\"missing session_token") } })
        assertEquals("Sign-in failed: missing session_token in callback", sheet.statusView!!.text.toString())
        assertEquals(View.GONE, sheet.progressBar!!.visibility)
        app.close()
    }
}
