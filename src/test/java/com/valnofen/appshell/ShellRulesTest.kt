/*
 * Works in a temporary folder and checks the shell's rules one at a time. LocalSchemeInterceptor
 * maps app URLs to cached files or to the server. ManifestSync brings the cache in line with a
 * served folder. HostAllowList matches hosts, ZipLoader refuses paths outside its target, and the
 * WebViewClient turns errors into a LoadIssueView. The sync and proxy checks use AppHarness's
 * server, and the load-issue test starts the whole app.
 */
package com.valnofen.appshell

import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import com.valnofen.appshell.ui.LoadIssueView
import com.valnofen.english.AppHarness
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the shell rests on: serving client files, syncing them, hosts, zips, load issues. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    private val dir = Files.createTempDirectory("shell").toFile()

    private fun write(path: String, text: String) = File(dir, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Reads the whole response body as text.
     */
    private fun WebResourceResponse.text() = data.readBytes().decodeToString()

    @Test
    fun interceptorServesHashStrippedNamesKeepsToItsFolderAndProxiesMisses() {
        val cache = File(dir, "cache").apply { mkdirs() }
        write("cache/assets/state.js", "state")
        write("cache/index.html", "index")
        write("secret.txt", "secret")
        val local = LocalSchemeInterceptor(cache, null)
        // The hex hash in the name is dropped, so the cached state.js is served.
        assertEquals("state", local.intercept(AppHarness.request("appshell://app/assets/state.0123456789abcdef.js"))!!.text())
        assertEquals("index", local.intercept(AppHarness.request("appshell://app/"))!!.text())
        // With a non-hex character in the hash, the name is not mapped to state.js, finds no file
        // and gets 404.
        assertEquals(404, local.intercept(AppHarness.request("appshell://app/assets/state.0123456789abcdeg.js"))!!.statusCode)
        // An encoded ../ that would reach secret.txt outside the cache gets 404.
        assertEquals(404, local.intercept(AppHarness.request("appshell://app/..%2Fsecret.txt"))!!.statusCode)
        // Other schemes return null, leaving the request to the WebView.
        assertNull(local.intercept(AppHarness.request("https://vendor.example/")))
        // Given a server, names missing from the cache are fetched from it.
        val proxied = LocalSchemeInterceptor(cache, AppHarness.server)
        val style = proxied.intercept(AppHarness.request("appshell://app/style.css"))!!
        assertEquals(200 to "text/css", style.statusCode to style.mimeType)
        assertEquals(File("stubs/server/client/style.css").readText(), style.text())
        assertEquals(404, proxied.intercept(AppHarness.request("appshell://app/missing.js"))!!.statusCode)
    }

    @Test
    fun manifestSyncDownloadsWhatChangedAndDeletesWhatWasDropped() = runBlocking {
        val served = File(dir, "served")
        write("served/index.html", "<p>1</p>")
        write("served/a.js", "a1")
        write("served/css/b.css", "b1")
        val cache = File(dir, "cache")
        val sync = ManifestSync(AppHarness.startServer(served), cache)
        assertEquals(ManifestSync.Result.Success(total = 2, updated = 2), sync.sync())
        assertEquals("b1", File(cache, "css/b.css").readText())
        write("served/css/b.css", "b2")
        File(served, "a.js").delete()
        write("served/c.js", "c1")
        // b.css changed and c.js is new, so there are two updates; a.js, dropped from the server,
        // is deleted from the cache.
        assertEquals(ManifestSync.Result.Success(total = 2, updated = 2), sync.sync())
        assertEquals(listOf("b2", "c1"), listOf(File(cache, "css/b.css").readText(), File(cache, "c.js").readText()))
        assertFalse(File(cache, "a.js").exists())
        // Nothing changed, so nothing is downloaded.
        assertEquals(ManifestSync.Result.Success(total = 2, updated = 0), sync.sync())
        // A listed file that the server fails to serve (a link out of its folder) fails the sync,
        // so the next sync fetches it.
        write("elsewhere.js", "d1")
        // d.js is a link to a file outside the served folder.
        Files.createSymbolicLink(File(served, "d.js").toPath(), File(dir, "elsewhere.js").toPath())
        assertTrue(sync.sync() is ManifestSync.Result.Failure)
        File(served, "d.js").delete()
        write("served/d.js", "d1")
        // Once replaced by a real file, d.js is the one update and the total grows to 3.
        assertEquals(ManifestSync.Result.Success(total = 3, updated = 1), sync.sync())
        assertEquals("d1", File(cache, "d.js").readText())
        // A base URL with nothing behind it also fails.
        assertTrue(ManifestSync("${AppHarness.server}/nowhere", cache).sync() is ManifestSync.Result.Failure)
    }

    @Test
    fun hostAllowList() {
        val list = listOf("vendor.example", "*.cdn.example", "")
        assertTrue(HostAllowList.isAllowed("vendor.example", list))
        // A plain entry matches the whole host, not a suffix of it.
        assertFalse(HostAllowList.isAllowed("evilvendor.example", list))
        assertTrue(HostAllowList.isAllowed("a.cdn.example", list))
        // A wildcard matches subdomains only, not the bare domain.
        assertFalse(HostAllowList.isAllowed("cdn.example", list))
        assertFalse(HostAllowList.isAllowed("192.168.1.20", list))
        assertFalse(HostAllowList.isAllowed("::1", list))
        // IP literals pass only when listed exactly.
        assertTrue(HostAllowList.isAllowed("192.168.1.20", list + "192.168.1.20"))
        assertFalse(HostAllowList.isAllowed(null, list))
    }

    @Test
    fun zipLoaderRefusesEntriesOutsideItsFolder() {
        // Builds a zip in memory in which each entry's content is its own name.
        fun zip(vararg names: String) = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> names.forEach { z.putNextEntry(ZipEntry(it)); z.write(it.toByteArray()) } }
        }.toByteArray()
        val dest = File(dir, "client")
        ZipLoader.extract(ByteArrayInputStream(zip("index.html", "js/app.js")), dest)
        assertEquals("js/app.js", File(dest, "js/app.js").readText())
        val refused = runCatching { ZipLoader.extract(ByteArrayInputStream(zip("../evil.txt")), dest) }
        assertTrue(refused.exceptionOrNull() is IOException)
        // Nothing was written outside dest.
        assertFalse(File(dir, "evil.txt").exists())
    }

    @Test
    fun loadIssuesMapByErrorKindAndMainFrameOnly() {
        val app = AppHarness.start()
        val client: WebViewClient = shadowOf(app.webView).webViewClient
        // Returns the title of the one LoadIssueView, or null when none is shown. With two views
        // present singleOrNull would also give null, so a later issue must replace the earlier
        // one.
        fun title() = app.views<LoadIssueView>().singleOrNull()?.let { (it.getChildAt(0) as TextView).text.toString() }
        fun error(code: Int, mainFrame: Boolean = true): String? {
            client.onReceivedError(app.webView, AppHarness.request("appshell://app/", mainFrame), object : WebResourceError() {
                override fun getErrorCode() = code
                override fun getDescription() = "e"
            })
            return title()
        }
        fun http(status: Int): String? {
            val response = WebResourceResponse("text/plain", "utf-8", status, "x", emptyMap(), ByteArrayInputStream(ByteArray(0)))
            client.onReceivedHttpError(app.webView, AppHarness.request("appshell://app/"), response)
            return title()
        }
        // A failure outside the main frame shows no issue.
        assertNull(error(WebViewClient.ERROR_TIMEOUT, mainFrame = false))
        // An HTTP 500 shows no issue, while 410 below is shown as not found.
        assertNull(http(500))
        assertEquals("Page not found", error(WebViewClient.ERROR_FILE_NOT_FOUND))
        // An error kind other than not-found gets the general title.
        assertEquals("Something went wrong", error(WebViewClient.ERROR_BAD_URL))
        assertEquals("Page not found", http(410))
        app.close()
    }
}
