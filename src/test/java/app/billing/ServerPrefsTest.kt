/*
 * Checks how the server URL setting validates input and what resolveServerUrl picks between the
 * stored URL and a given default. Invalid input is refused and leaves the default in force. Valid
 * input is stored with surrounding spaces and the trailing slash removed.
 */
package app.billing

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The server URL setting's rules: what it accepts and which URL wins. */
@RunWith(RobolectricTestRunner::class)
class ServerPrefsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = ServerPrefs(context)

    @Test
    fun acceptsOnlyHttpUrlsWithAHost() {
        for (bad in listOf("https:///path", "http://a", "server.example:8080")) {
            assertFalse(bad, prefs.saveServerUrl(bad))
        }
        assertEquals("https://english.vendor.example", prefs.resolveServerUrl("https://english.vendor.example", null))
        assertTrue(prefs.saveServerUrl(" http://server.example:8080/ "))
        assertEquals("http://server.example:8080", prefs.resolveServerUrl("https://english.vendor.example", null))
    }

    @Test
    fun aStoredLocalUrlCountsOnlyWhenChosenExplicitly() {
        val local = "http://localhost:8000"
        // Writing the raw preference skips saveServerUrl, so this local URL does not count as
        // explicitly chosen.
        prefs.prefs.edit().putString("server_url", local).apply()
        assertEquals("https://p.example", prefs.resolveServerUrl("https://p.example", local))
        assertTrue(prefs.saveServerUrl(local))
        // A new instance over the same context reads the saved choice back.
        assertEquals(local, ServerPrefs(context).resolveServerUrl("https://p.example", local))
    }
}
