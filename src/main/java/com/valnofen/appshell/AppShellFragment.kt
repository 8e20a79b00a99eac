/*
 * Builds the shell's view tree in code: a full-size ShellWebView in a FrameLayout, with the
 * optional overlay, issue view and switcher gesture added over it. setConfig must be called before
 * the view is created; without a config, only an empty frame comes back. Client files live under
 * filesDir/appshell_client. They are seeded from a bundled zip when empty and refreshed by a
 * background ManifestSync, which reloads the page when files changed. onDestroyView releases what
 * onCreateView installed.
 */
package com.valnofen.appshell

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.valnofen.appshell.adapters.PlayUpdateAdapter
import com.valnofen.appshell.ui.LaunchOverlayView
import com.valnofen.appshell.ui.LoadIssueView
import com.valnofen.appshell.ui.ServerUrlSwitcherGesture
import com.valnofen.appshell.ui.ServerUrlSwitcherSheet
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the shell: a [ShellWebView] on the client files, with the launch overlay, the load-issue
 * view and the server URL switcher gesture over it, as [setConfig] describes.
 */
class AppShellFragment : Fragment() {

    private var config: AppShellConfig? = null
    private var webView: ShellWebView? = null
    private var overlay: LaunchOverlayView? = null
    private var issueView: LoadIssueView? = null
    private var gesture: ServerUrlSwitcherGesture? = null

    fun setConfig(config: AppShellConfig) {
        this.config = config
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val root = FrameLayout(ctx)
        // A fragment restored by the system has no config; the activity replaces it with a new one.
        val config = config ?: return root
        val clientDir = File(ctx.filesDir, CLIENT_DIR)
        // The bundled client seeds an empty client dir; ManifestSync brings it up to date below.
        if (!File(clientDir, "index.html").isFile && config.bundledClientAssetDir != null) {
            try {
                // The asset opened is <bundledClientAssetDir>.zip; a missing or broken zip is only
                // logged, and setup goes on.
                ctx.assets.open("${config.bundledClientAssetDir}.zip").use { ZipLoader.extract(it, clientDir) }
            } catch (e: Exception) {
                Log.w(TAG, "no bundled client ${config.bundledClientAssetDir}.zip", e)
            }
        }

        val web = ShellWebView(ctx)
        webView = web
        root.addView(web, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        config.launchOverlay?.let {
            // Added after the web view, so it draws on top until onLaunchScreenHide removes it.
            overlay = LaunchOverlayView(ctx, it, clientDir, config.bundledClientAssetDir).also(root::addView)
        }
        web.setup(
            clientDir,
            config.serverUrl,
            config.adapters,
            config.backgroundColor,
            config.allowedHosts,
            config.userScripts,
            config.devEntryUrl,
            config.disableNativeScroll,
            onLaunchScreenHide = {
                overlay?.let(root::removeView)
                overlay = null
            },
            pageIssueListener = { issue ->
                issueView?.let(root::removeView)
                issueView = LoadIssueView(ctx, issue) {
                    // Each new issue replaces any issue view already shown; its retry action
                    // removes the view and then reloads the page.
                    issueView?.let(root::removeView)
                    issueView = null
                    web.reload()
                }.also(root::addView)
            },
        )

        // Installed only with a switcher config; the gesture opens the server URL sheet in the
        // child fragment manager under a fixed tag.
        config.serverUrlSwitcher?.let { switcher ->
            gesture = ServerUrlSwitcherGesture(root) {
                ServerUrlSwitcherSheet(switcher).show(childFragmentManager, SWITCHER_TAG)
            }.also { it.install() }
        }

        config.playStoreUpdateCheck?.let { check ->
            val debuggable = ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            // Debuggable builds skip the Play update check unless checkInDebugBuilds is set; its
            // completion callback does nothing.
            if (!debuggable || check.checkInDebugBuilds) {
                PlayUpdateAdapter.checkForUpdate(requireActivity(), check) {}
            }
        }

        // Runs in the view's lifecycle scope, so destroying the view cancels it; the sync itself
        // runs on the IO dispatcher.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { ManifestSync(config.serverUrl, clientDir).sync() }
            // Reloads only for a Success that changed at least one file; any other result keeps
            // the page as it is.
            if (result is ManifestSync.Result.Success && result.updated > 0) web.reload()
        }
        return root
    }

    override fun onDestroyView() {
        // Uninstall the gesture and detach the web view, then drop every view reference so none
        // outlives the fragment's view.
        gesture?.uninstall()
        gesture = null
        webView?.detach()
        webView = null
        overlay = null
        issueView = null
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "AppShellFragment"
        private const val CLIENT_DIR = "appshell_client"
        private const val SWITCHER_TAG = "appshell_server_url"
    }
}
