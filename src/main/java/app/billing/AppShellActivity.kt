/*
 * Hosts the AppShell web client in one fragment and plugs native adapters into it. onCreate
 * registers the SDK client, initialises the billing session storage, resolves the server URL from
 * the stored preferences and builds the fragment's configuration, including a server URL switcher
 * whose save callback recreates the activity when the stored URL changes. Several adapters hold
 * static references to the host activity: onResume sets them, and onPause clears only those still
 * pointing at this instance. Both the launch intent and later intents go to the auth adapter, and
 * activity results are fanned out to the QR code, photo and file adapters.
 */
package app.billing

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat

import app.sdk.SdkRegistry

import com.valnofen.appshell.AppShellConfig
import com.valnofen.appshell.AppShellFragment
import com.valnofen.appshell.AppShellLaunchOverlayConfig
import com.valnofen.appshell.AppShellServerURLSwitcherConfig
import com.valnofen.appshell.PlayStoreUpdateCheckConfig
import com.valnofen.appshell.adapters.BackgroundAdapter
import com.valnofen.appshell.adapters.BrowserAdapter
import com.valnofen.appshell.adapters.ClipboardAdapter
import com.valnofen.appshell.adapters.CloudStorageAdapter
import com.valnofen.appshell.adapters.DeviceAdapter
import com.valnofen.appshell.adapters.FileAdapter
import com.valnofen.appshell.adapters.HapticAdapter
import com.valnofen.appshell.adapters.HttpAdapter
import com.valnofen.appshell.adapters.NotificationAdapter
import com.valnofen.appshell.adapters.PhotoAdapter
import com.valnofen.appshell.adapters.QRCodeAdapter
import com.valnofen.appshell.adapters.ReaderAdapter
import com.valnofen.appshell.adapters.ServerURLAdapter
import com.valnofen.appshell.adapters.SettingsAdapter
import com.valnofen.appshell.adapters.ShellAdapter
import com.valnofen.appshell.adapters.SpeechAdapter
import com.valnofen.appshell.adapters.StoreReviewAdapter
import com.valnofen.appshell.adapters.VisionAdapter
import com.valnofen.english.MainActivity

/**
 * Base host activity providing AppShell with all built-in native adapters.
 *
 * Subclasses provide:
 *  - [backgroundColor], [callbackScheme], [localDefaultUrl], [productionUrl]
 *  - [extraAdapters] for app-specific native adapters beyond the built-in set
 */
abstract class AppShellActivity : AppCompatActivity() {

    /** Defaults to [callbackScheme]. */
    open val appId: String
        get() = callbackScheme
    abstract val backgroundColor: Int
    abstract val callbackScheme: String
    abstract val localDefaultUrl: String
    abstract val productionUrl: String
    open val allowedHosts: List<String> = listOf("vendor.example")
    /** API base passed to the auth adapter and the SDK client. Override per app. */
    open val valnofenApiBase: String = "https://vendor.example"
    open val playStoreUpdateCheck: PlayStoreUpdateCheckConfig = PlayStoreUpdateCheckConfig()
    /**
     * This is a getter, so a new config is built on every read and always carries the subclass's
     * current backgroundColor.
     */
    open val launchOverlay: AppShellLaunchOverlayConfig
        get() = AppShellLaunchOverlayConfig(
          style = AppShellLaunchOverlayConfig.Style.White,
          logoPath = "icons/logo.png",
          logoSizeDp = 112,
          backgroundColor = backgroundColor,
        )

    /** Additional native adapters beyond the standard built-in set. Defaults to empty. */
    open val extraAdapters: List<ShellAdapter> = emptyList()

    /** Forwards activity results to QRCodeAdapter, PhotoAdapter, FileAdapter. */
    final override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super runs first. Every result is then passed to all three adapters, whatever its
        // request code.
        super.onActivityResult(requestCode, resultCode, data)
        QRCodeAdapter.handleActivityResult(requestCode, resultCode, data)
        PhotoAdapter.handleActivityResult(requestCode, resultCode, data)
        FileAdapter.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Created on first access, which is the resolveServerUrl call in onCreate. Because of the
     * cast, the running activity must be a MainActivity, or first access throws
     * ClassCastException.
     */
    val serverUrlStore: ServerPrefs by lazy {
        AdapterFactory(this as MainActivity, 0).invoke() as ServerPrefs
    }
    /**
     * Built lazily because base-class field initializers run before the subclass's. Building it
     * eagerly would make AdapterFactory read MainActivity's properties before they were
     * initialised. The same instance is registered in the adapter list and receives deep links.
     */
    private val authAdapter by lazy {
        AdapterFactory(this as MainActivity, 1).invoke() as AuthAdapter
    }
    /**
     * One instance per activity, shared between the adapter list and nothing else here. Its static
     * hostActivity is managed in onResume and onPause.
     */
    private val billingAdapter by lazy { BillingAdapter() }

    /**
     * Launchers must be registered before the activity is STARTED, so both are field initializers.
     * The notification result is ignored.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) {}

    /**
     * The grant result goes to SpeechAdapter, which receives this launcher in onCreate.
     */
    private val microphonePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()
        ) { SpeechAdapter.deliverPermissionResult(it) }

    /**
     * Final, like the other lifecycle overrides, so subclasses shape the shell only through the
     * open and abstract properties.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Register the SDK client.
        SdkRegistry.client = AccountClient(
            appId = appId,
            apiBase = valnofenApiBase,
        )

        // Initialise the session storage.
        BillingApi.initialize(applicationContext)

        SpeechAdapter.installPermissionLauncher(microphonePermissionLauncher)

        // Edge-to-edge so the content draws behind the status/navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        // The URL the fragment loads comes from the store, with the production and local defaults
        // passed in. This is the first access that creates serverUrlStore.
        val effectiveUrl = serverUrlStore.resolveServerUrl(productionUrl, localDefaultUrl)
        val fragment = AppShellFragment()
        // Adapter order: auth, billing, a ServerURLAdapter, the built-ins, then extraAdapters
        // appended last. The two URL controls save differently. ShellCallback index 1 only saves.
        // The switcher's index 0 also calls recreate() when saveServerUrl reports a change, and
        // that rebuilds this fragment with the new URL.
        fragment.setConfig(
            AppShellConfig(
                serverUrl = effectiveUrl,
                bundledClientAssetDir = "client",
                adapters = listOf<ShellAdapter>(authAdapter, billingAdapter, ServerURLAdapter(
                                ServerURLAdapter.Config(
                                    currentURL = ProviderInvoker(this, 1),
                                    onSave = ShellCallback(this, 1),
                                    productionURL = productionUrl,
                                    localDefaultURL = localDefaultUrl,
                                ),
                            ),
                            HapticAdapter(),
                            HttpAdapter(),
                            ClipboardAdapter(),
                            NotificationAdapter(),
                            BrowserAdapter(),
                            DeviceAdapter(),
                            SettingsAdapter(),
                            SpeechAdapter(),
                            QRCodeAdapter(),
                            PhotoAdapter(),
                            FileAdapter(),
                            ReaderAdapter(),
                            VisionAdapter(),
                            BackgroundAdapter(),
                            CloudStorageAdapter(),
                        ) + extraAdapters,
                backgroundColor = backgroundColor,
                allowedHosts = allowedHosts,
                playStoreUpdateCheck = playStoreUpdateCheck,
                launchOverlay = launchOverlay,
                serverUrlSwitcher = AppShellServerURLSwitcherConfig(
                    currentUrl = ProviderInvoker(this, 0),
                    productionUrl = productionUrl,
                    localDefaultUrl = localDefaultUrl,
                    onSave = ShellCallback(this, 0),
                ),
            ),
        )
        // Runs on every onCreate, including after recreate(), because savedInstanceState is not
        // checked. A fresh fragment with the freshly resolved config therefore always replaces
        // whatever is in the content view.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment, FRAGMENT_TAG)
            .commit()

        // Pass the launch intent to the auth adapter.
        authAdapter.handleDeepLink(intent)

        // Request notification permission on Android 33+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions
            // nothing is requested.
            val granted = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                notificationPermissionLauncher.launch(
                    android.Manifest.permission.POST_NOTIFICATIONS,
                )
            }
        }
    }

    /**
     * Re-set on every resume so the static references follow the activity that is in the
     * foreground.
     */
    final override fun onResume() {
        super.onResume()
        StoreReviewAdapter.hostActivity = this
        BrowserAdapter.hostActivity = this
        DeviceAdapter.hostActivity = this
        QRCodeAdapter.hostActivity = this
        PhotoAdapter.hostActivity = this
        FileAdapter.hostActivity = this
        AuthAdapter.activity = this
        BillingAdapter.hostActivity = this
    }

    /**
     * Each reference is cleared only if it still points at this instance, so one set by another
     * instance is left alone. The clearing happens before super.onPause.
     */
    final override fun onPause() {
        if (StoreReviewAdapter.hostActivity === this) {
            StoreReviewAdapter.hostActivity = null
        }
        if (BrowserAdapter.hostActivity === this) {
            BrowserAdapter.hostActivity = null
        }
        if (DeviceAdapter.hostActivity === this) {
            DeviceAdapter.hostActivity = null
        }
        if (QRCodeAdapter.hostActivity === this) {
            QRCodeAdapter.hostActivity = null
        }
        if (PhotoAdapter.hostActivity === this) {
            PhotoAdapter.hostActivity = null
        }
        if (FileAdapter.hostActivity === this) {
            FileAdapter.hostActivity = null
        }
        if (AuthAdapter.activity === this) {
            AuthAdapter.activity = null
        }
        if (BillingAdapter.hostActivity === this) {
            BillingAdapter.hostActivity = null
        }
        super.onPause()
    }

    /**
     * Intents delivered to an already running instance reach the auth adapter here. The first
     * intent is handled in onCreate.
     */
    final override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        authAdapter.handleDeepLink(intent)
    }

    companion object {
        private const val FRAGMENT_TAG = "appshell"
    }
}
