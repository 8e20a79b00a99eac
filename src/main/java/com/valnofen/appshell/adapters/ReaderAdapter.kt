/*
 * Extracts a page's title and readable paragraph text for the bridge call "reader"/"extract" by
 * loading the URL in an off-screen WebView. The adapter checks the parameters, then on the main
 * looper creates one ReaderSession per request and keeps it in a list until the session reports
 * back; teardown cancels any session still in the list. Each session arms a timeout, loads the
 * page, waits settleMs after load, runs EXTRACTOR_JS, and runs it again while the text is short.
 * The first of result, navigation error, timeout or cancel wins, because complete acts only once:
 * it destroys the WebView, then calls the callback and then the cleanup hook.
 */
package com.valnofen.appshell.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.double
import com.valnofen.appshell.jsonObj
import com.valnofen.appshell.string
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Reader-mode text extraction via a hidden WebView, exposed as `reader.extract`.
 *
 * Each request loads the URL in a fresh WebView with JavaScript enabled, waits for the
 * page and a small post-load delay, evaluates generic extractor JavaScript, then tears
 * the WebView down fully.
 */
class ReaderAdapter : ShellAdapter {
    /**
     * Copy-on-write, so teardown can iterate this list while cancel, through complete and
     * onCleanup, removes sessions from it during the loop.
     */
    private val sessions = CopyOnWriteArrayList<ReaderSession>()
    /**
     * All session work is posted here because a WebView must be created and driven on the UI
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext
        bridge.registerHandler("reader", "extract", JSBridge.Handler { params, callback ->
            val url = params.string("url")
            if (url.isNullOrEmpty()) {
                callback(jsonObj {
                    put("error", "invalid_url")
                    put("message", "url is required")
                })
                return@Handler
            }
            // Seconds; the default 25.0 becomes 25000 ms in start.
            val timeoutSec = params.double("timeout") ?: 25.0
            // toLong truncates, so 600.9 becomes 600 ms.
            val settleMs = (params.double("settleMs") ?: 600.0).toLong()
            main.post {
                val session = ReaderSession(ctx, url, timeoutSec, settleMs, main) { result ->
                    callback(result)
                }
                // A session stays here until its onCleanup removes it, so teardown can reach every
                // session still running.
                sessions.add(session)
                session.start {
                    sessions.remove(session)
                }
            }
        })
    }

    override fun teardown() {
        // Posted so that cancel runs on the same thread as the sessions' own callbacks; clear also
        // drops any entry left behind.
        main.post {
            sessions.forEach { it.cancel() }
            sessions.clear()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    class ReaderSession(
        private val ctx: Context,
        private val url: String,
        private val timeoutSec: Double,
        private val settleMs: Long,
        private val main: Handler,
        private val onDone: (JsonObject) -> Unit,
    ) {
        private var webView: WebView? = null
        /**
         * Set by the first completion; any later result, error, timeout or cancel is ignored.
         */
        private var done = false
        private var onCleanup: (() -> Unit)? = null
        /**
         * Fires after timeoutSec unless complete removes it first.
         */
        private val timeoutRunnable = Runnable {
            complete(jsonObj {
                put("error", "timeout")
                put("message", "extraction timed out")
            })
        }

        fun start(onCleanup: () -> Unit) {
            this.onCleanup = onCleanup
            val wv = WebView(ctx)
            wv.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadsImagesAutomatically = false
                userAgentString = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
            }
            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, u: String?) {
                    // Starting at attempt 4, the extractor can run up to five times: once after
                    // settleMs, then four more times 400 ms apart. With the defaults that is at
                    // least 600 + 4 × 400 = 2200 ms after load, all within the timeout.
                    main.postDelayed({ runExtractor(attempt = 4) }, settleMs)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Failures of subresources such as images or scripts are ignored; only a
                    // failed main document ends the session.
                    if (request?.isForMainFrame == true) {
                        complete(jsonObj {
                            put("error", "navigation_failed")
                            put("message", (error?.description?.toString() ?: "navigation error"))
                        })
                    }
                }
            }
            webView = wv
            // Armed before loading, so a page that never finishes still completes with a timeout.
            main.postDelayed(timeoutRunnable, (timeoutSec * 1000).toLong())
            wv.loadUrl(url)
        }

        fun cancel() {
            if (done) return
            complete(jsonObj {
                put("error", "cancelled")
            })
        }

        private fun runExtractor(attempt: Int) {
            // A null WebView means the session has already completed, so a delayed retry stops
            // here.
            val wv = webView ?: return
            wv.evaluateJavascript(EXTRACTOR_JS) { raw ->
                val parsed = parseEvalResult(raw)
                if (parsed == null) {
                    complete(jsonObj {
                        put("error", "no_result")
                        put("message", "extractor returned non-object")
                    })
                    return@evaluateJavascript
                }
                val text = (parsed["text"]?.jsonPrimitive?.contentOrNull).orEmpty()
                // Text under 200 characters is tried again while attempts remain; at attempt 0
                // whatever came back is delivered. An object from the script's catch branch has no
                // text, so it is retried too and then returned as it is.
                if (text.length < 200 && attempt > 0) {
                    main.postDelayed({ runExtractor(attempt - 1) }, 400)
                    return@evaluateJavascript
                }
                complete(parsed)
            }
        }

        private fun parseEvalResult(raw: String?): JsonObject? {
            // A script value of null or undefined arrives as the text null.
            if (raw.isNullOrEmpty() || raw == "null") return null
            // Malformed JSON, or a value that is not an object, throws; the catch turns that into
            // null, which the caller reports as no_result.
            return try {
                val outer = Json.parseToJsonElement(raw)
                // evaluateJavascript may hand back the JSON text as a quoted string
                if (outer is JsonPrimitive && outer.isString) {
                    // EXTRACTOR_JS returns JSON.stringify output, so raw is a quoted JSON string
                    // and needs a second parse to reach the object.
                    Json.parseToJsonElement(outer.content).jsonObject
                } else {
                    outer.jsonObject
                }
            } catch (_: Exception) {
                null
            }
        }

        /**
         * The single exit for every outcome; the done guard makes repeated calls from timeout,
         * errors, retries or cancel harmless.
         */
        private fun complete(result: JsonObject) {
            if (done) return
            done = true
            // Removes the pending timeout so it cannot fire on a finished session.
            main.removeCallbacks(timeoutRunnable)
            webView?.let { wv ->
                wv.stopLoading()
                // A plain client is swapped in before destroy to detach this session's callbacks,
                // so a late onPageFinished cannot schedule another extraction.
                wv.webViewClient = WebViewClient()
                wv.destroy()
            }
            webView = null
            // The result is delivered before onCleanup removes the session from the adapter's
            // list.
            onDone(result)
            onCleanup?.invoke()
            onCleanup = null
        }
    }

    companion object {
        /**
         * The script works on a clone of body, so removing noise elements does not change the live
         * page. A candidate's score is the total length of its paragraphs that are at least 40
         * characters long. The body clone is added last and holds every candidate's paragraphs, so
         * it scores at least as high as any of them. A strict greater-than keeps the earlier of
         * tied candidates, so a narrower candidate wins only when it holds all qualifying
         * paragraphs. Repeated paragraphs in a row are kept once, and the paragraphs are joined
         * with blank lines.
         */
        private const val EXTRACTOR_JS = """
        (function () {
          try {
            function pickTitle() {
              var og = document.querySelector('meta[property="og:title"], meta[name="og:title"]');
              if (og && og.getAttribute("content")) return og.getAttribute("content").trim();
              var tw = document.querySelector('meta[name="twitter:title"]');
              if (tw && tw.getAttribute("content")) return tw.getAttribute("content").trim();
              var h1 = document.querySelector("h1");
              if (h1) return h1.textContent.trim();
              return document.title || "";
            }
            if (!document.body) {
              return JSON.stringify({ title: "", text: "", finalUrl: location.href, lang: "" });
            }
            var clone = document.body.cloneNode(true);
            var NOISE = [
              "script","style","noscript","template","iframe","svg",
              "nav","header","footer","aside","form",
              '[role="navigation"]','[role="banner"]','[role="contentinfo"]',
              '[aria-hidden="true"]',
              ".ad",".ads",".advertisement",".share",".social",".newsletter",
              ".related",".recommended",".comments",".cookie",".subscribe"
            ].join(",");
            clone.querySelectorAll(NOISE).forEach(function (el) { el.remove(); });
            function score(el) {
              var s = 0;
              var ps = el.querySelectorAll("p");
              for (var i = 0; i < ps.length; i++) {
                var t = ps[i].textContent.trim();
                if (t.length >= 40) s += t.length;
              }
              return s;
            }
            var sels = [
              "article",
              '[role="main"]',"main",
              '[itemprop="articleBody"]',
              '[class*="article-body"]','[class*="story-body"]','[class*="post-content"]','[class*="entry-content"]',
              '[id*="article-body"]','[id*="story-body"]'
            ];
            var candidates = new Set();
            sels.forEach(function (s) {
              clone.querySelectorAll(s).forEach(function (el) { candidates.add(el); });
            });
            candidates.add(clone);
            var best = null, bestScore = 0;
            candidates.forEach(function (c) {
              var sc = score(c);
              if (sc > bestScore) { bestScore = sc; best = c; }
            });
            if (!best) {
              return JSON.stringify({ title: pickTitle(), text: "", finalUrl: location.href, lang: document.documentElement.lang || "" });
            }
            var paragraphs = [];
            best.querySelectorAll("p").forEach(function (p) {
              var t = p.textContent.replace(/\s+/g, " ").trim();
              if (t.length >= 40) paragraphs.push(t);
            });
            var out = [];
            for (var i = 0; i < paragraphs.length; i++) {
              if (out.length && out[out.length - 1] === paragraphs[i]) continue;
              out.push(paragraphs[i]);
            }
            return JSON.stringify({
              title: pickTitle(),
              text: out.join("\n\n"),
              finalUrl: location.href,
              lang: document.documentElement.lang || ""
            });
          } catch (e) {
            return JSON.stringify({ error: "exception", message: String(e && e.message || e) });
          }
        })();
        """
    }
}
