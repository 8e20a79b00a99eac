/*
 * Drives the auth and i18n bridge modules through a running activity harness, with the test acting
 * as the browser. It taps the sign-in sheet, follows the server's login redirect itself and
 * delivers the resulting deep link as a new intent. Answers are read from the scripts the harness
 * records: each deferred call is resolved by an AppShell._callback call that carries its callback
 * id. Each test clears the shared SDK config, starts a fresh harness and closes it afterwards.
 */
package app.billing

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valnofen.english.AppHarness
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** auth.* and i18n.setLocale through MainActivity, the test playing the browser. */
@RunWith(RobolectricTestRunner::class)
class AuthAdapterTest {
    private lateinit var app: AppHarness

    @Before
    fun start() {
        // The first registered adapter's config is kept for the process; start from this test's server.
        SdkState.config = null
        app = AppHarness.start()
    }

    @After
    fun close() {
        app.close()
        // Cleared here because setLocale changes this process-wide override, which would otherwise
        // carry French texts into later tests.
        SupportedLocales.overrideLanguage = null
    }

    @Test
    fun getProviders() {
        assertEquals("""{"providers":["valnofen"]}""", app.call("auth", "getProviders").toString())
    }

    @Test
    fun loginSavesSessionAndAnswersPage() {
        val sheet = login("l1")
        val url = tapSignIn(sheet)
        // The sign-in URL carries the app's callback scheme, URL-encoded, as next.
        assertEquals(AppHarness.server + "/login?next=valnofenenglish%3A%2F%2Fauth", url)
        val link = browse(url)
        deliver(link)
        // The answer comes asynchronously after the deep link, so the test polls for it.
        assertTrue(app.waitUntil { answer("l1") != null })
        val answer = answer("l1")!!
        val session = BillingApi.currentSession()!!
        // The stored token is exactly the text after session_token= in the server's redirect.
        assertEquals(link.substringAfter("session_token="), session.sessionToken)
        assertEquals(session.sessionToken, answer["session_token"]!!.jsonPrimitive.content)
        assertEquals("learner@example.com", answer["email"]!!.jsonPrimitive.content)
        assertEquals(session.userId, answer["user_id"]!!.jsonPrimitive.content)
        // A successful sign-in dismisses the sheet, so the lookup by tag eventually returns null.
        assertTrue(app.waitUntil { sheet() == null })
        // After a restart (statics gone) the saved session is read back.
        app.close()
        // Clearing these statics acts as a process restart, so the next currentSession must be
        // read from persisted storage.
        BillingApi.prefs = null
        BillingApi.session = null
        app = AppHarness.start()
        assertEquals(session, BillingApi.currentSession())
    }

    @Test
    fun loginFailuresAnswerOnceAndShowOnSheet() {
        val sheet = login("l2")
        tapSignIn(sheet)
        // A callback link with no token makes the first attempt fail with the missing-token
        // message.
        deliver("valnofenenglish://auth")
        assertTrue(app.waitUntil { answer("l2") != null })
        assertEquals("missing session_token in callback", answer("l2")!!["error"]!!.jsonPrimitive.content)
        assertEquals("Sign-in failed: missing session_token in callback", sheet.statusView!!.text.toString())
        // A second try with a token the server doesn't know: the sheet tells, the page's call stays answered once.
        tapSignIn(sheet)
        deliver("valnofenenglish://auth?session_token=unknown")
        // The server rejects the unknown token, and the status text shows the 401.
        assertTrue(app.waitUntil { sheet.statusView!!.text.contains("401") })
        assertEquals(View.VISIBLE, sheet.statusView!!.visibility)
        app.idle(50)
        // Only one callback for l2 is recorded, so the second failure shows on the sheet but is
        // not answered to the page again.
        assertEquals(1, app.scripts.count { it.contains("_callback(\"l2\"") })
        assertNull(BillingApi.currentSession())
    }

    @Test
    fun loginWithoutHostActivity() {
        // While the activity is paused it is not a host, so login answers at once with an error
        // and shows no sheet.
        app.controller.pause()
        assertEquals("no host activity attached", app.call("auth", "login")["error"]!!.jsonPrimitive.content)
        app.controller.resume()
    }

    @Test
    fun signOutForgetsSessionOnly() {
        BillingApi.saveSession(ValnofenSession("u", "e", "n", "", "", "tok"))
        assertEquals("""{"ok":true}""", app.call("auth", "signOut").toString())
        assertNull(BillingApi.currentSession())
        assertNull(BillingApi.session)
        // Signing out leaves the server URL setting untouched: resolving still yields the harness
        // server instead of the fallback.
        assertEquals(AppHarness.server, app.activity.serverUrlStore.resolveServerUrl("https://p.example", null))
    }

    @Test
    fun setLocaleChangesSheetTexts() {
        // fr-CA is reduced to its language, fr.
        assertEquals("""{"locale":"fr"}""", app.call("i18n", "setLocale", """{"locale":"fr-CA"}""").toString())
        // An unsupported language leaves the choice; an empty one clears it.
        assertEquals("""{"locale":"fr"}""", app.call("i18n", "setLocale", """{"locale":"xx"}""").toString())
        val root = login("l3").view as ViewGroup
        // The sheet's second child is its description, which appears in French after the locale
        // change.
        assertEquals("Retrouvez votre progression et vos achats sur tous vos appareils.", (root.getChildAt(1) as TextView).text)
        assertEquals("""{"locale":""}""", app.call("i18n", "setLocale", """{"locale":""}""").toString())
    }

    // Sends auth.login as the page does (answered later) and returns the sheet it shows.
    private fun login(id: String): SignInFragment {
        app.send("""{"module":"auth","action":"login","callbackId":"$id","params":{}}""")
        assertTrue(app.waitUntil { sheet()?.view != null })
        return sheet()!!
    }

    /**
     * The sheet is found by its fragment tag. null means it is not shown or has been dismissed.
     */
    private fun sheet() = app.activity.supportFragmentManager.findFragmentByTag("ValnofenSignInSheet") as SignInFragment?

    // Taps the sheet's button and returns the URL of the Custom Tab it opens.
    private fun tapSignIn(sheet: SignInFragment): String {
        (sheet.view as ViewGroup).getChildAt(2).performClick()
        var url: String? = null
        assertTrue(app.waitUntil {
            // Drains the queue of started activities and keeps the first VIEW intent's data. Other
            // intents are consumed and skipped.
            url = generateSequence { shadowOf(app.activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString
            url != null
        })
        return url!!
    }

    // The browser's part: opens the URL and returns where the server redirects.
    private fun browse(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header holding the deep link with the token
        // can be returned.
        conn.instanceFollowRedirects = false
        assertEquals(302, conn.responseCode)
        return conn.getHeaderField("Location")
    }

    private fun deliver(link: String) {
        // The link is delivered as a new intent to the running activity, as when a browser returns
        // to the app.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun answer(id: String): JsonObject? {
        val head = "window.AppShell && AppShell._callback(\"$id\", "
        // Strips the call prefix and the trailing ");" to leave the JSON argument. The first
        // matching script wins.
        return app.scripts.firstOrNull { it.startsWith(head) }
            ?.let { Json.parseToJsonElement(it.removePrefix(head).removeSuffix(");")).jsonObject }
    }
}
