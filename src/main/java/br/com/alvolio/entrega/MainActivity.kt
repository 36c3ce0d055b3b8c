package br.com.alvolio.entrega

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.webkit.WebViewAssetLoader
import app.dialog.AlertDialogBuilder
import app.dispatch.MultiTask
import app.dispatch.StartupTask
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory

/**
 * Tela principal: o app web no WebView, com a ponte nativa, os avisos de conexão, o voltar em dois
 * toques, o comprovante por foto, o aviso de rastreamento e o aviso de atualização da Google Play.
 */
open class MainActivity : ComponentActivity() {
    var exiting = false
    var lastBackPressMs = 0L
    lateinit var webView: WebView
    lateinit var root: FrameLayout
    var backgroundView: View? = null
    var lastOnline: Boolean? = null
    // Entrega recebida antes de a página carregar; roda quando ela termina de carregar.
    var pendingTask: Runnable? = null
    var updateDialog: AlertDialog? = null
    var permissionDialog: AlertDialog? = null
    var disclosureDialog: Dialog? = null
    var disclosureAsked = false
    var pendingRoute: RouteInfo? = null
    var locationPermissionRequested = false
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var cameraPhotoUri: Uri? = null
    lateinit var bridge: NativeAppBridge
    lateinit var appUpdateManager: AppUpdateManager
    private var pageReady = false
    private val installListener = MainActivityInstallListener(this)
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    val appSettingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (hasLocationPermission()) onLocationPermissionGranted()
    }

    val locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (hasLocationPermission()) {
            onLocationPermissionGranted()
        } else if (locationPermissionRequested) {
            showPermissionDialog()
        }
        locationPermissionRequested = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.webChromeClient = MainWebChromeClient(this)
        val assets = WebViewAssetLoader.Builder().addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        webView.webViewClient = object : WebViewClient() {
            // The web app is bundled: https://appassets.androidplatform.net/assets/... comes from src/main/assets.
            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? =
                request?.url?.let { assets.shouldInterceptRequest(it) }

            override fun onPageFinished(view: WebView?, url: String?) {
                if (pageReady) return
                pageReady = true
                MainActivityTask(this@MainActivity, 1).run()
                pendingTask?.run()
                MainActivityTask(this@MainActivity, 5).run()
                MainActivityTask(this@MainActivity, 4).run()
                // Registered only now, so the state a new callback reports at once reaches a loaded page.
                getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(networkCallback!!)
            }
        }
        // Starts hidden and shifted; MainActivityTask 1 brings it in once the page has loaded.
        webView.alpha = 0f
        webView.translationX = 48f
        root.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        bridge = NativeAppBridge(this)
        MultiTask(this, 18, bridge).run()
        pendingTask = MultiTask(bridge, 17, intent)
        intent.data?.let { webView.loadUrl(it.toString()) }

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = runOnUiThread(MainActivityTask(this@MainActivity, 4))
            override fun onLost(network: Network) = runOnUiThread(MainActivityTask(this@MainActivity, 4))
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                runOnUiThread(MainActivityTask(this@MainActivity, 4))
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // The page answers "true" when it handled the back itself.
                @Suppress("UNCHECKED_CAST")
                webView.evaluateJavascript(
                    "(window.HBXVoltar&&window.HBXVoltar())===true",
                    ScriptResultCallback(this@MainActivity, 1) as ValueCallback<String>
                )
            }
        })

        appUpdateManager = AppUpdateManagerFactory.create(this)
        appUpdateManager.registerListener(installListener)
        instances++
        // Coming up: the push token is registered (unforced) and pending recado answers are sent.
        AppExecutors.executor.execute(StartupTask(applicationContext, 3))
        AppExecutors.executor.execute(StartupTask(applicationContext, 4))
    }

    override fun onRestart() {
        super.onRestart()
        // Back in the foreground: the unforced token refresh again.
        AppExecutors.executor.execute(StartupTask(applicationContext, 5))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (pageReady) MultiTask(bridge, 17, intent).run() else pendingTask = MultiTask(bridge, 17, intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            4001 -> {
                val callback = filePathCallback ?: return
                filePathCallback = null
                val clip = data?.clipData
                val uris: Array<Uri>? = when {
                    resultCode != RESULT_OK -> null
                    clip != null && clip.itemCount > 0 -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    data?.data != null -> arrayOf(data.data!!)
                    // The camera writes to the file it was given and returns no data.
                    else -> cameraPhotoUri?.let { arrayOf(it) }
                }
                cameraPhotoUri = null
                callback.onReceiveValue(uris)
            }
            NativeAppBridge.CHECKOUT_REQUEST -> bridge.onCheckoutResult(resultCode, data)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        instances--
        if (pageReady) networkCallback?.let { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(it) }
        if (::appUpdateManager.isInitialized) appUpdateManager.unregisterListener(installListener)
        if (::bridge.isInitialized) bridge.release()
        super.onDestroy()
    }

    fun hasLocationPermission(): Boolean =
        hasLocationAccess() || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    // Arrival at a stop needs the precise location.
    fun hasLocationAccess(): Boolean =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun hasBackgroundAccess(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
        checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun onLocationPermissionGranted() {
        if (pendingRoute != null) startTracking()
    }

    // "Agora não": the disclosure is not asked again while this screen lives.
    fun handleDialogChoice() {
        disclosureAsked = true
        pendingRoute = null
    }

    fun startTracking() {
        RotaService.start(this, pendingRoute!!)
    }

    fun handleRouteUi(route: Route) {
        MultiTask(this, 16, route).run()
    }

    fun aplicarTemaOperacional() {
        window.statusBarColor = Color.parseColor("#0B1020")
        window.navigationBarColor = Color.parseColor("#0B1020")
        MainActivityTask(this, 2).run()
    }

    private fun showPermissionDialog() {
        if (isFinishing || isDestroyed || permissionDialog?.isShowing == true) return
        val builder = AlertDialogBuilder(this)
        builder.params.let { params ->
            params.title = "Localização negada"
            params.message = "Sem a localização a rota não é acompanhada. Libere a permissão nas configurações do aparelho."
            params.positiveText = "Abrir configurações"
            params.positiveListener = MainActivityClickListener(this, 1)
            params.negativeText = "Agora não"
            params.negativeListener = MainActivityClickListener(this, 3)
        }
        val dialog = builder.create()
        permissionDialog = dialog
        dialog.setOnDismissListener(MainActivityDismissListener(this, dialog, 1))
        dialog.show()
    }

    companion object {
        /** Main screens created and not yet destroyed; with none, an arrival opens the app afresh. */
        @JvmStatic
        var instances = 0
    }
}
