/*
 * Hosts a web app under the appshell scheme in a WebView subclass and connects it to native code.
 * setup has to run first: it applies settings, creates the bridge exposed to the page as
 * AppShellAndroid, builds the interceptor for appshell requests, installs both client classes,
 * stores the bootstrap script, registers handlers and adapters, and then loads the entry page.
 * ShellWebViewClient then runs the stored bootstrap and user scripts on each page load, decides
 * which navigations stay inside the view, and reports main-frame load failures as LoadIssue
 * values. detach reverses setup by tearing down adapters and putting back plain clients.
 */
package com.valnofen.appshell

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.browser.customtabs.CustomTabsIntent

import com.valnofen.appshell.adapters.LifecycleAdapter
import com.valnofen.appshell.adapters.ShellAdapter
import com.valnofen.appshell.adapters.StorageAdapter
import com.valnofen.appshell.adapters.StoreReviewAdapter

import java.io.File

/**
 * The lint suppression covers the javaScriptEnabled = true set in configureSettings.
 */
@SuppressLint("SetJavaScriptEnabled")
class ShellWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    /**
     * Only setup assigns this, so calling jsBridge or detach before setup throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bridge: JSBridge
    /**
     * Built in setup from clientDir and serverUrl and given to ShellWebViewClient, which sends it
     * only appshell-scheme requests.
     */
    private lateinit var interceptor: LocalSchemeInterceptor
    /**
     * Saved by setup; the navigation check uses the list that setup passes into
     * ShellWebViewClient.
     */
    private var allowedHosts = listOf<String>()
    private var devEntryUrl: String? = null
    /**
     * Read by onTouchEvent on every touch to decide whether move events are consumed.
     */
    private var disableNativeScroll = false
    /**
     * Kept so that onLoadIssue can replace it; setup also hands it to ShellWebViewClient.
     */
    private var pageIssueListener: ((LoadIssue) -> Unit)? = null
    /**
     * Holds the three first-party adapters followed by the host adapters, in registration order;
     * detach tears each one down and then empties the list.
     */
    private val pendingAdapters = mutableListOf<ShellAdapter>()
    /**
     * Stays empty until injectStartupScripts runs, and ShellWebViewClient skips bootstrap
     * injection while it is empty. The private setter lets the inner client read it but not change
     * it.
     */
    internal var pendingBootstrap = ""
        private set
    /**
     * Each entry's injectionTime decides whether it runs at page start or at page finish.
     */
    internal var pendingUserScripts = emptyList<AppShellUserScript>()
        private set
    /**
     * The launchScreen hide and ready handlers both call this, always through post.
     */
    private var onLaunchScreenHide: () -> Unit = {}

    /**
     * Reads the lateinit field, so it only works after setup.
     */
    val jsBridge: JSBridge get() = bridge

    /**
     * Only main-frame failures produce these values. A host lookup, timeout, connect or IO error
     * gives Network; a file-not-found error or HTTP 404/410 gives NotFound; any other WebView
     * error code gives Failed.
     */
    enum class LoadIssue {
        Network,
        NotFound,
        Failed
    }

    /**
     * Turns on script and storage features and turns off zoom, file and content URL access, and
     * script-opened windows. Media may autoplay without a user gesture.
     */
    private fun configureSettings() {
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = false
        }
        // This is a static WebView call, so it applies to every WebView in the app process and not
        // just this one.
        WebView.setWebContentsDebuggingEnabled(false)
    }

    /**
     * Build the page-side support surface the native runtime depends on:
     * - window.appshell_api_base + window.isDevMode
     * - default safe-area insets (0)
     * - fetch rewriting of appshell:// ➜ configured server
     * - console + error forwarding to the Android bridge logger
     * - a `__appshell_native_polish` style block
     */
    private fun injectStartupScripts(serverUrl: String, userScripts: List<AppShellUserScript>) {
        val polish = """
            (function(){
              function applyPolish() {
                if (document.getElementById('__appshell_native_polish')) return;
                var root = document.head || document.documentElement;
                if (!root) return;
                var style = document.createElement('style');
                style.id = '__appshell_native_polish';
                style.textContent = ${JSBridge.jsString(":root { -webkit-text-size-adjust: 100%; }\nbody {\n  -webkit-tap-highlight-color: transparent;\n  -webkit-touch-callout: none;\n  -webkit-user-select: none;\n  user-select: none;\n  touch-action: pan-x pan-y;\n  text-size-adjust: 100%;\n}\ninput, textarea, select, [contenteditable] {\n  -webkit-user-select: text; user-select: text;\n  -webkit-touch-callout: default; touch-action: auto;\n}\nbutton:active, a:active, [role=\"button\"]:active { opacity: .55; }")};
                root.appendChild(style);
              }
              if (document.head || document.documentElement) {
                applyPolish();
              } else {
                document.addEventListener('DOMContentLoaded', applyPolish);
              }

              window.appshell_api_base = ${JSBridge.jsString(serverUrl)};
              window.isDevMode = false;

              // Default safe-area insets; ShellWebView.installSafeAreaInsetListener
              // will overwrite these once Android dispatches real WindowInsets.
              (function(){
                function seedInsets(){
                  var d = document.documentElement;
                  if (!d || !d.style) return;
                  d.style.setProperty('--sat','0px');
                  d.style.setProperty('--sab','0px');
                  d.style.setProperty('--sal','0px');
                  d.style.setProperty('--sar','0px');
                }
                if (document.documentElement) seedInsets();
                else document.addEventListener('DOMContentLoaded', seedInsets);
              })();

              // Chromium WebView's fetch() rejects custom schemes outright
              // (it never reaches our WebResourceRequest interceptor). XHR
              // also fails the same way for cross-origin custom schemes.
              // Rewrite same-origin requests under appshell:// to the
              // configured server URL so API calls hit the real backend
              // with the correct device IP, just like LocalSchemeHandler
              // does on iOS.
              function rewriteAppshellUrl(rawUrl) {
                var base = (window.appshell_api_base || '').replace(/\/$/, '');
                if (!base) return rawUrl;
                if (typeof rawUrl !== 'string') return rawUrl;
                // Resolve relative URLs against the document base so a JS
                // `fetch('/api/foo')` issued from an appshell://app/ page
                // becomes a proper https:// URL on the configured server.
                // The browser does this resolution inside fetch() too, but
                // it rejects the appshell scheme before we can intercept.
                var absolute;
                try { absolute = new URL(rawUrl, document.baseURI).toString(); }
                catch (_) { absolute = rawUrl; }
                if (absolute.indexOf('appshell://') !== 0) return rawUrl;
                var slash = absolute.indexOf('/', 11);
                var path = slash >= 0 ? absolute.substring(slash) : '/';
                return base + path;
              }
              window.__appshell_rewrite = rewriteAppshellUrl;

              // Same-origin fetches from appshell:// must NOT become browser
              // fetches against the production server: that would put
              // appshell:// in the Origin header and trip CORS preflight.
              // Route them through AppShell.http.fetch (native HttpURLConnection,
              // no CORS layer) — matching how iOS LocalSchemeHandler proxies
              // cache misses server-side.
              function bodyToText(body) {
                if (body == null) return { text: null, enc: 'utf8' };
                if (typeof body === 'string') return { text: body, enc: 'utf8' };
                if (body instanceof Uint8Array || body instanceof ArrayBuffer) {
                  var bytes = body instanceof Uint8Array ? body : new Uint8Array(body);
                  var bin = '';
                  for (var i = 0; i < bytes.length; i++) bin += String.fromCharCode(bytes[i]);
                  return { text: btoa(bin), enc: 'base64' };
                }
                // FormData, Blob, URLSearchParams and streams: the bytes and type that the browser
                // itself would send (a multipart boundary too), read asynchronously.
                if (typeof body === 'object') {
                  var wire = new Response(body);
                  return wire.arrayBuffer().then(function(buf) {
                    var enc = bodyToText(buf);
                    enc.type = wire.headers.get('content-type');
                    return enc;
                  });
                }
                return { text: String(body), enc: 'utf8' };
              }
              function headersToObject(h) {
                var out = {};
                if (!h) return out;
                if (typeof h.forEach === 'function') {
                  h.forEach(function(v, k) { out[k] = v; });
                } else {
                  Object.keys(h).forEach(function(k) { out[k] = h[k]; });
                }
                return out;
              }
              function nativeFetch(url, init) {
                init = init || {};
                return Promise.resolve(bodyToText(init.body)).then(function(enc) {
                  var headers = headersToObject(init.headers);
                  var typed = Object.keys(headers).some(function(k) { return k.toLowerCase() === 'content-type'; });
                  if (enc.type && !typed) headers['Content-Type'] = enc.type;
                  return window.AppShell.http.fetch(url, {
                    method: init.method || 'GET',
                    headers: headers,
                    body: enc.text,
                    bodyEncoding: enc.enc,
                    timeout: 30,
                  });
                }).then(function(r) {
                  if (r && r.error) {
                    return Promise.reject(new Error(r.code || r.error));
                  }
                  var bytes;
                  if (r.bodyEncoding === 'base64') {
                    var bin = atob(r.body || '');
                    var arr = new Uint8Array(bin.length);
                    for (var i = 0; i < bin.length; i++) arr[i] = bin.charCodeAt(i);
                    bytes = arr;
                  } else {
                    bytes = new TextEncoder().encode(r.body || '');
                  }
                  // 204, 205 and 304 carry no body, and Response refuses one for them.
                  var resp = new Response([204, 205, 304].indexOf(r.status) >= 0 ? null : new Blob([bytes]), {
                    status: r.status || 200,
                    statusText: r.ok ? 'OK' : 'ERR',
                    headers: r.headers || {},
                  });
                  try { Object.defineProperty(resp, 'url', { value: url }); } catch(_) {}
                  return resp;
                });
              }

              var origFetch = window.fetch && window.fetch.bind(window);
              if (origFetch) {
                window.fetch = function(input, init) {
                  var url = typeof input === 'string' ? input : (input && input.url) || String(input);
                  var rewritten;
                  try { rewritten = rewriteAppshellUrl(url); } catch(_) { rewritten = url; }
                  if (rewritten !== url) {
                    // A Request brings its own method, headers and body; init overrides them.
                    if (input instanceof Request) {
                      init = Object.assign({ method: input.method, headers: input.headers, body: input.body }, init);
                    }
                    // appshell-origin same-origin call — must go native to
                    // bypass CORS. AppShell.http may not be ready yet during
                    // the very first paint; retry up to 1s.
                    var deadline = Date.now() + 1000;
                    return new Promise(function(resolve, reject) {
                      (function attempt() {
                        if (window.AppShell && window.AppShell.http && window.AppShell.http.fetch) {
                          nativeFetch(rewritten, init).then(resolve, reject);
                        } else if (Date.now() < deadline) {
                          setTimeout(attempt, 50);
                        } else {
                          reject(new Error('AppShell.http not available'));
                        }
                      })();
                    });
                  }
                  return origFetch(input, init);
                };
              }

              ['log','warn','error','info'].forEach(function(m){
                var orig = console[m].bind(console);
                console[m] = function(){
                  var msg = Array.from(arguments).map(function(a){
                    try { return typeof a === 'object' ? JSON.stringify(a) : String(a); } catch(e){ return String(a); }
                  }).join(' ');
                  if (window.AppShellAndroid && window.AppShellAndroid.postLog) {
                    window.AppShellAndroid.postLog(m, msg);
                  }
                  orig.apply(console, arguments);
                };
              });
              window.onerror = function(msg,src,line,col,err){
                if (window.AppShellAndroid && window.AppShellAndroid.postLog) {
                  window.AppShellAndroid.postLog('error', 'UNCAUGHT: '+msg+' @ '+src+':'+line);
                }
                return false;
              };
            })();
        """.trimIndent()
        // Store the full bootstrap script so page lifecycle hooks can
        // re-inject it.
        pendingBootstrap = polish
        // Enqueue user scripts for later injection by page lifecycle hooks.
        pendingUserScripts = userScripts
    }

    /**
     * Open an external URL with a Custom Tab when possible; if that fails
     * fall back to a plain VIEW intent.
     */
    internal fun openExternal(uri: Uri) {
        // The view's context is used for both launch attempts.
        val ctx = context
        try {
            val builder = CustomTabsIntent.Builder()
            builder.setShowTitle(true)
            val custom = builder.build()
            // NEW_TASK lets the launch work when the view's context is not an Activity.
            custom.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If no activity can take the intent, this throws and control moves to the plain VIEW
            // fallback.
            custom.launchUrl(ctx, uri)
        } catch (e: Exception) {
            Log.w(TAG, "openExternal CustomTabs failed, falling back to VIEW intent", e)
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A second failure is only logged; the caller gets no signal that nothing opened.
                ctx.startActivity(intent)
            } catch (e2: Exception) {
                Log.w(TAG, "no handler for $uri", e2)
            }
        }
    }

    /**
     * Register first-party launchScreen + appearance handlers on the bridge.
     * Adapters own their own handlers and are registered from pendingAdapters.
     */
    private fun registerCoreHandlers() {
        // Both launchScreen methods do the same thing. The hide is posted to the UI thread and the
        // callback reports ok without waiting for it.
        bridge.registerHandler("launchScreen", "hide", JSBridge.Handler { _, callback ->
            post { onLaunchScreenHide() }
            callback(jsonOk())
        })
        bridge.registerHandler("launchScreen", "ready", JSBridge.Handler { _, callback ->
            post { onLaunchScreenHide() }
            callback(jsonOk())
        })
        // The page tells the native shell which background color to use;
        // the color and optional style are persisted in the shell prefs.
        bridge.registerHandler("appearance", "setBackgroundColor", JSBridge.Handler { params, callback ->
            val color = params.string("color")
            // parseColor throws on text it cannot read, and runCatching turns that into null. For
            // example, "#FF112233" parses, while a missing or unreadable color leads to the error
            // reply.
            val parsed = color?.let { runCatching { Color.parseColor(it) }.getOrNull() }
            if (parsed == null) {
                callback(jsonError("valid hex color required"))
            } else {
                // The parsed int is applied on the UI thread, but the raw input string is what
                // gets persisted.
                post { this@ShellWebView.setBackgroundColor(parsed) }
                context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
                    .edit().putString("appearance_background_color", color).apply()
                // The style is written only when the page sends one, so any style saved earlier
                // stays in place otherwise. apply() writes asynchronously.
                params.string("style")?.let {
                    context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
                        .edit().putString("appearance_style", it).apply()
                }
                callback(jsonOk())
            }
        })
    }

    /**
     * Detach the WebView: tear down adapter state, detach the JS bridge,
     * remove the AppShellAndroid JavascriptInterface, and reset the clients.
     */
    fun detach() {
        // Adapters are torn down in registration order. A failing teardown is logged and does not
        // stop the ones after it.
        for (adapter in pendingAdapters) {
            runCatching { adapter.teardown() }
                .onFailure { Log.w(TAG, "teardown ${it::class.simpleName}", it) }
        }
        pendingAdapters.clear()
        // bridge is lateinit, so detach before setup throws here.
        bridge.detach()
        removeJavascriptInterface("AppShellAndroid")
        // With plain clients in place, appshell interception, host checks, script injection and
        // issue reporting all stop for later loads.
        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()
    }

    /**
     * The live client is updated only while it is still a ShellWebViewClient; after detach, only
     * the field changes.
     */
    fun onLoadIssue(listener: (LoadIssue) -> Unit) {
        pageIssueListener = listener
        (webViewClient as? ShellWebViewClient)?.issueListener = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_MOVE is consumed, so DOWN and UP still reach the WebView and taps keep
        // working while JS handles scrolling.
        if (disableNativeScroll && event.action == MotionEvent.ACTION_MOVE) {
            // Swallow scroll-move on the native side so JS owns the scroll.
            return true
        }
        return super.onTouchEvent(event)
    }

    /**
     * Order matters here: the bridge exists before handlers and adapters register, and the
     * bootstrap is stored before loadUrl so the first onPageStarted finds it. Each call creates a
     * new bridge and client and adds the interface again.
     */
    fun setup(
        clientDir: File,
        serverUrl: String,
        adapters: List<ShellAdapter>,
        backgroundColor: Int,
        allowedHosts: List<String>,
        userScripts: List<AppShellUserScript>,
        devEntryUrl: String? = null,
        disableNativeScroll: Boolean = false,
        onLaunchScreenHide: () -> Unit = {},
        pageIssueListener: ((LoadIssue) -> Unit)? = null,
    ) {
        this.allowedHosts = allowedHosts
        this.devEntryUrl = devEntryUrl
        this.disableNativeScroll = disableNativeScroll
        this.onLaunchScreenHide = onLaunchScreenHide
        this.pageIssueListener = pageIssueListener
        // The native background shows behind the page until the page paints.
        setBackgroundColor(backgroundColor)
        configureSettings()

        // Attach the JS bridge and expose it to the page as AppShellAndroid.
        val bridge = JSBridge(context)
        this.bridge = bridge
        bridge.attach(this)
        // This name matches the interface that detach removes and the object the bootstrap's
        // console forwarding checks for.
        addJavascriptInterface(bridge, "AppShellAndroid")
        interceptor = LocalSchemeInterceptor(clientDir, serverUrl)

        // The client gets the listener as it is now; onLoadIssue changes it later.
        webViewClient = ShellWebViewClient(interceptor, allowedHosts, ::openExternal, this.pageIssueListener)
        webChromeClient = ShellWebChromeClient()

        injectStartupScripts(serverUrl, userScripts)

        // First-party storage, lifecycle and store-review adapters first,
        // then the host-supplied adapters.
        pendingAdapters.clear()
        // First-party adapters register before host adapters because registration follows list
        // order.
        pendingAdapters.add(StorageAdapter())
        pendingAdapters.add(LifecycleAdapter())
        pendingAdapters.add(StoreReviewAdapter())
        pendingAdapters.addAll(adapters)
        // Core launchScreen and appearance handlers register before any adapter.
        registerCoreHandlers()

        for (adapter in pendingAdapters) {
            adapter.register(bridge)
        }

        // If devEntryUrl is null, the local entry page is loaded and served through the
        // interceptor.
        loadUrl(devEntryUrl ?: "appshell://app/index.html")
    }

    inner class ShellWebChromeClient : WebChromeClient() {
        /**
         * Every page console message is logged under the AppShellJS tag, and returning true marks
         * it as handled.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.d("AppShellJS", "${consoleMessage.messageLevel()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}")
            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Grant only the requested audio/video capture resources;
            // deny the request when none of them is asked for.
            val allowed = request.resources.filter {
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE ||
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE
            }
            // For example, a request for [VIDEO_CAPTURE, MIDI_SYSEX] grants VIDEO_CAPTURE only,
            // while [PROTECTED_MEDIA_ID] alone is denied.
            if (allowed.isNotEmpty()) {
                request.grant(allowed.toTypedArray())
            } else {
                request.deny()
            }
        }
    }

    /** Routes appshell:// through the local interceptor, opens non-allowed http(s) hosts externally. */
    inner class ShellWebViewClient(
        private val interceptor: LocalSchemeInterceptor,
        private val allowedHosts: List<String>,
        private val openExternal: (Uri) -> Unit,
        var issueListener: ((LoadIssue) -> Unit)?,
    ) : WebViewClient() {

        /**
         * At page start the document may have no root yet. That is why the style and inset code in
         * the bootstrap falls back to DOMContentLoaded.
         */
        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Inject the bootstrap JS and atDocumentStart user scripts on
            // every page load.
            if (pendingBootstrap.isNotEmpty()) {
                view.evaluateJavascript(pendingBootstrap, null)
            }
            // Start scripts run after the bootstrap, in list order.
            for (script in pendingUserScripts) {
                if (script.injectionTime == AppShellUserScript.InjectionTime.AtDocumentStart) {
                    view.evaluateJavascript(script.source, null)
                }
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Inject atDocumentEnd user scripts after the page has loaded.
            for (script in pendingUserScripts) {
                if (script.injectionTime == AppShellUserScript.InjectionTime.AtDocumentEnd) {
                    view.evaluateJavascript(script.source, null)
                }
            }
        }

        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            // Only appshell-scheme requests reach the interceptor. Returning null for every other
            // request lets WebView fetch it itself. WebView calls this method off the UI thread.
            val url = request.url
            if (url.scheme == "appshell") {
                return interceptor.intercept(request)
            }
            return null
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            // Subresource failures such as a broken image are ignored; only main-frame errors
            // reach the listener.
            if (!request.isForMainFrame) return
            // For example, ERROR_TIMEOUT maps to Network, ERROR_FILE_NOT_FOUND maps to NotFound,
            // and ERROR_BAD_URL falls through to Failed.
            val issue = when (error.errorCode) {
                ERROR_FILE_NOT_FOUND -> LoadIssue.NotFound
                ERROR_HOST_LOOKUP, ERROR_TIMEOUT, ERROR_CONNECT, ERROR_IO -> LoadIssue.Network
                else -> LoadIssue.Failed
            }
            issueListener?.invoke(issue)
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: WebResourceRequest,
            errorResponse: WebResourceResponse,
        ) {
            super.onReceivedHttpError(view, request, errorResponse)
            if (!request.isForMainFrame) return
            // Other HTTP statuses, such as 500, are not reported.
            if (errorResponse.statusCode == 404 || errorResponse.statusCode == 410) {
                issueListener?.invoke(LoadIssue.NotFound)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val url = request.url
            val scheme = url.scheme
            if (scheme == "http" || scheme == "https") {
                val host = url.host
                // The match rule belongs to HostAllowList; a null host is passed to it unchanged.
                val allowed = HostAllowList.isAllowed(host, allowedHosts)
                if (allowed) {
                    return false // Let WebView handle allowed hosts
                }
                // Host not in allowlist – open externally when the user
                // asked for it; never load it inside this WebView.
                if (!request.isRedirect && request.hasGesture()) {
                    openExternal(url)
                } else {
                    Log.w(TAG, "blocked navigation to non-allowlisted host $host")
                }
                return true // Consume the navigation
            } else {
                // Non-http(s) scheme → open externally via system intent
                try {
                    // appshell links come through this branch as well, as do schemes like mailto
                    // or tel. The WebView loads such a link itself only when startActivity throws.
                    val intent = Intent(Intent.ACTION_VIEW, url).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    view.context.startActivity(intent)
                    return true
                } catch (_: Exception) {
                    // Returning false lets the WebView try to load the URL itself.
                    return false
                }
            }
            return false
        }
    }

    companion object {
        /**
         * Log tag used by openExternal, detach and the navigation block message.
         */
        private const val TAG = "AppShellWebView"
        /**
         * SharedPreferences file that holds the appearance_background_color and appearance_style
         * keys.
         */
        private const val PREFS_NAME = "appshell_prefs"
    }
}
