/*
 * Wraps the beer-map.example website in a WebView and surrounds it with native Compose chrome: a
 * bottom tab bar, a "more" bottom sheet, a splash screen, a top progress bar, pull-to-refresh, a
 * settings overlay and an update dialog. MainActivity holds what must outlive the composition:
 * links from onNewIntent, the file-chooser callback that connects WebView file inputs to an
 * activity result, and a trust flag. isTrustedWebUrl decides which launch and incoming links are
 * loaded, which navigations stay inside the WebView, and which APK link an update response may
 * carry. checkForAppUpdate runs on its own thread and posts its Result to the main looper, where
 * MainAppScreen turns it into pendingUpdate. The WebView callbacks write currentUrl,
 * loadingProgress and the splash and refresh flags, and the tab bar reads currentUrl to decide
 * which tab is highlighted.
 */
package com.example.lokalniturista

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONObject

/**
 * Hosts the app: its content is MainNavigation, whose main entry shows MainAppScreen for this
 * activity with the link, file chooser and WebView members below.
 */
class MainActivity : ComponentActivity() {

    /** Whether the page that started last in the WebView passed isTrustedWebUrl. */
    var isTrustedContent = false
        private set

    /** A link that arrived while the app runs; a fresh Long each time, so a repeated URL loads again. */
    var incomingLink by mutableStateOf<Pair<Long, String>?>(null)
        private set

    /**
     * Starts as null and is public and mutable, so every reader must cope with the time before a
     * WebView has been stored.
     */
    var webView: WebView? = null

    /**
     * The WebView's pending file-input callback, or null when none is waiting; each stored
     * callback receives one onReceiveValue and is then cleared.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Registered in a property initializer, so registration happens while the activity is being
     * constructed, before it is started, as registerForActivityResult requires.
     */
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // The picked files come as clip data (several) or as the data URI (one). A cancelled
            // pick hands null on, which the page sees as no file chosen.
            val data = result.data.takeIf { result.resultCode == RESULT_OK }
            // For example, a pick of two images gives clip data with itemCount 2 and therefore a
            // two-element array; a single pick may carry no clip data and only data.data, which
            // gives a one-element array.
            val clip = data?.clipData
            filePathCallback?.onReceiveValue(
                clip?.let { Array(it.itemCount) { i -> it.getItemAt(i).uri } } ?: data?.data?.let { arrayOf(it) }
            )
            // Cleared so that the next onShowFileChooser does not cancel a callback that has
            // already been answered.
            filePathCallback = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole UI is Compose; no layout XML is inflated here.
        setContent { MainNavigation() }
    }

    // launchMode singleTop brings a tapped notification here while the app runs.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The "url" extra takes precedence over the data URI; when neither is present, the method
        // returns and incomingLink keeps its old value. No trust check is done here; MainAppScreen
        // checks the link before loading it.
        val url = intent.getStringExtra("url") ?: intent.dataString ?: return
        incomingLink = System.nanoTime() to url
    }

    /**
     * A null or unparsable URL gives false, because isTrustedWebUrl catches parse errors.
     */
    fun updateTrustedContent(url: String?) {
        isTrustedContent = isTrustedWebUrl(url)
    }

    /**
     * Returning true tells the WebView that the callback will be answered later from
     * fileChooserLauncher; returning false means no chooser was opened and the callback will not
     * be used.
     */
    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // A chooser still open is cancelled, so its page is not left waiting.
        filePathCallback?.onReceiveValue(null)
        // Stored before launch, so the result lambda finds it whenever the picker returns.
        filePathCallback = callback
        return try {
            fileChooserLauncher.launch(params.createIntent())
            true
        } catch (_: ActivityNotFoundException) {
            // The launch failed, so the callback is dropped without a value and false reports the
            // request as not handled.
            filePathCallback = null
            false
        }
    }
}

fun isTrustedWebUrl(value: String?): Boolean =
    try {
        // orEmpty avoids a null argument; URI("") parses to a URI with a null scheme, and the
        // scheme check then returns false.
        val uri = URI(value.orEmpty())
        // Kotlin's String?.equals(other, ignoreCase) accepts a null receiver, so a URI without a
        // scheme or host yields false instead of throwing.
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("beer-map.example", ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null
    } catch (_: Exception) {
        // A malformed string makes URI throw URISyntaxException, which lands here as untrusted.
        false
    }

/**
 * Delivers success(null) when the installed build is current or newer, success(info) when the
 * server lists a higher versionCode, and failure for any network, HTTP, JSON or validation error.
 * onResult always runs on the main thread.
 */
fun checkForAppUpdate(context: Context, onResult: (Result<AppUpdateInfo?>) -> Unit) {
    // The application context keeps the background thread from holding on to an Activity.
    val appContext = context.applicationContext
    // A plain Thread is used, so the check is not tied to any lifecycle and may still post after
    // the screen is gone.
    Thread {
        val result = runCatching {
            // Each timeout is 6 s; redirects are not followed, so a 3xx reply fails the 200 check;
            // caching is off, so the server is asked every time.
            val connection = (URL("https://beer-map.example/api/verze.php").openConnection() as HttpURLConnection).apply {
                connectTimeout = 6_000
                readTimeout = 6_000
                instanceFollowRedirects = false
                useCaches = false
            }
            try {
                // error throws IllegalStateException, which runCatching turns into a failed
                // Result.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) error("Chyba serveru")
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                // getInt and getString throw JSONException when a key is missing or of the wrong
                // type, which also ends as a failure.
                val json = JSONObject(response)
                val latestVersionCode = json.getInt("versionCode")
                val latestVersionName = json.getString("versionName")
                val apkUrl = json.getString("apkUrl")
                // Rejects zero or negative codes, blank names, and any apkUrl outside the trusted
                // site, so the dialog can only offer a link on beer-map.example.
                if (latestVersionCode <= 0 || latestVersionName.isBlank() || !isTrustedWebUrl(apkUrl)) {
                    error("Neplatná odpověď serveru")
                }

                val currentVersionCode = appContext.packageManager.getPackageInfo(appContext.packageName, 0).let {
                    // longVersionCode exists from API 28; older devices fall back to the int
                    // versionCode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong()
                }
                // Example: server 13 with installed 12 gives an AppUpdateInfo; server 12 with
                // installed 12 gives null, meaning no dialog.
                if (latestVersionCode <= currentVersionCode) {
                    null
                } else {
                    AppUpdateInfo(
                        versionCode = latestVersionCode,
                        versionName = latestVersionName,
                        apkUrl = apkUrl,
                        required = json.optBoolean("required", false),
                        changelog = json.optString("changelog", ""),
                    )
                }
            } finally {
                // Runs whether the body parsed or threw, so the connection is released on every
                // path.
                connection.disconnect()
            }
        }

        // Posting to the main looper lets onResult write Compose state directly.
        Handler(Looper.getMainLooper()).post { onResult(result) }
    }.start()
}

/**
 * Presents an AppUpdateInfo. Download hands apkUrl to the caller; when required is true there is
 * no dismiss button and back or outside taps do nothing, so download is the only way out.
 */
@Composable
fun UpdateAvailableDialog(
    updateInfo: AppUpdateInfo,
    onDismiss: () -> Unit,
    onDownload: (String) -> Unit
) {
    AlertDialog(
        containerColor = Color(0xFF0E1216),
        titleContentColor = Color(0xFFD49A31),
        textContentColor = Color.White,
        title = {
            Text(
                text = "🚀 Nová verze ${updateInfo.versionName} je k dispozici!",
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp
            )
        },
        text = {
            Column {
                Text(
                    text = "Pro nejlepší zážitek a bezproblémové fungování doporučujeme aplikaci aktualizovat.",
                    color = Color(0xFF94A3B8),
                    fontSize = 13.sp
                )
                // An empty changelog, which is also the default when the key is missing, leaves
                // out both the heading and the text.
                if (updateInfo.changelog.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "Co je nového:",
                        color = Color(0xFFD49A31),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = updateInfo.changelog,
                        color = Color.White,
                        fontSize = 13.sp
                    )
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onDownload(updateInfo.apkUrl) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFD49A31),
                    contentColor = Color.Black
                )
            ) {
                Text(
                    text = "Stáhnout aktualizaci",
                    fontWeight = FontWeight.Bold,
                    fontSize = 13.sp
                )
            }
        },
        dismissButton = {
            if (!updateInfo.required) {
                // Shown only for optional updates.
                TextButton(onClick = onDismiss) {
                    Text("Později", color = Color.Gray, fontSize = 13.sp)
                }
            }
        },
        onDismissRequest = {
            if (!updateInfo.required) onDismiss()
        },
    )
}

/**
 * The main screen. It owns all UI state: the single WebView, splash and progress flags, the URL
 * last reported by the WebView, the overlay flags and any pending update. WebView callbacks write
 * this state and the Compose chrome reads it. intent supplies the first URL, and incomingLink
 * supplies later ones.
 */
@Composable
fun MainAppScreen(
    incomingLink: Pair<Long, String>?,
    intent: Intent?,
    onShowFileChooserHandler: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    onWebViewRefCreated: (WebView) -> Unit
) {
    // Kept as a MutableState so that effects keyed on it restart once the AndroidView factory has
    // created the WebView.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // Cleared by the first finished page or the first 100 % progress; it is never set back to
    // true.
    var showSplash by remember { mutableStateOf(true) }
    var loadingProgress by remember { mutableStateOf(0) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Mirrors the WebView's current URL and drives tab highlighting; it starts at the site root
    // before any page has reported.
    var currentUrl by remember { mutableStateOf("https://beer-map.example") }
    var showMoreMenu by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var pendingUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }

    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current

    // Automatic update check
    LaunchedEffect(Unit) {
        // The Unit key runs the check once while this screen stays in the composition; a failure
        // becomes null through getOrNull, so errors show no dialog.
        checkForAppUpdate(context) { result ->
            pendingUpdate = result.getOrNull()
        }
    }

    val initialUrl = remember {
        val sanitizedLaunchUrl =
            intent?.extras?.getString("url")?.takeIf { isTrustedWebUrl(it) }
                ?: intent?.data?.toString()?.takeIf { isTrustedWebUrl(it) }
        sanitizedLaunchUrl ?: "https://beer-map.example"
    }

    // Keyed on the WebView as well, so a link that arrives before the WebView exists is loaded as
    // soon as it is created. The overlays close even when the link is then rejected as untrusted.
    LaunchedEffect(incomingLink, webViewState.value) {
        if (incomingLink != null) {
            showSettings = false
            showMoreMenu = false
            val targetUrl = incomingLink.second
            if (isTrustedWebUrl(targetUrl)) {
                webViewState.value?.loadUrl(targetUrl)
            }
        }
    }

    // The "more" route has an empty fullUrl because it opens the bottom sheet instead of loading a
    // page; isAction turns "+ Místo" into the round centre badge.
    val navItems = remember {
        listOf(
            NavItem("Domov", "🏠", "/domov", "https://beer-map.example/domov"),
            NavItem("Mapa", "🗺️", "/mapa-mist", "https://beer-map.example/mapa-mist"),
            NavItem("+ Místo", "🍺", "/pridat-misto", "https://beer-map.example/pridat-misto", isAction = true),
            NavItem("Výlety", "🥾", "/pivni-vylety", "https://beer-map.example/pivni-vylety"),
            NavItem("Více", "⚙️", "more", "")
        )
    }

    // Enabled only once a WebView exists. While enabled, it consumes every back press: the
    // settings overlay closes first, otherwise the WebView goes back if it has history.
    BackHandler(enabled = webViewState.value != null) {
        val webView = webViewState.value
        if (showSettings) {
            showSettings = false
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack()
        }
    }

    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF070C0F)),
        bottomBar = {
            NativeBottomNavigationBar(
                items = navItems,
                currentUrl = if (showSettings) "app:settings" else currentUrl,
                onItemSelect = { item ->
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    showSettings = false
                    if (item.route == "more") {
                        showMoreMenu = true
                    } else {
                        // The labelled return leaves only this click lambda when no WebView exists
                        // yet.
                        val webView = webViewState.value ?: return@NativeBottomNavigationBar

                        // Home counts as active on the site root as well as on any /domov page
                        val isAlreadyActive = if (item.route == "/domov") {
                            currentUrl.endsWith(".example/") || currentUrl.endsWith(".example") || currentUrl.contains("/domov")
                        } else {
                            currentUrl.contains(item.route)
                        }

                        if (isAlreadyActive) {
                            // If user is already on this route, smooth-scroll back to the very top
                            webView.evaluateJavascript("window.scrollTo({top: 0, behavior: 'smooth'});", null)
                        } else {
                            webView.loadUrl(item.fullUrl)
                        }
                    }
                }
            )
        }
    ) { innerPadding: PaddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(Color(0xFF070C0F)),
            contentAlignment = Alignment.TopStart
        ) {
            // The refresh indicator turns off when onPageFinished fires or progress reaches 100.
            PullToRefreshBox(
                isRefreshing = isRefreshing,
                onRefresh = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    isRefreshing = true
                    webViewState.value?.reload()
                },
                modifier = Modifier.fillMaxSize()
            ) {
                // The factory runs once per AndroidView instance; clients, settings and the bridge
                // are all set up before the first loadUrl.
                AndroidView(
                    factory = { ctx: Context ->
                        WebView(ctx).apply {
                            layoutParams = ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )

                            webViewClient = object : WebViewClient() {
                                override fun shouldOverrideUrlLoading(
                                    view: WebView?,
                                    request: WebResourceRequest?
                                ): Boolean {
                                    // A null request is left to the WebView's default loading.
                                    val target = request?.url ?: return false
                                    // Returning false keeps trusted pages in the WebView;
                                    // returning true after startActivity tells the WebView that
                                    // the navigation was handled elsewhere.
                                    if (isTrustedWebUrl(target.toString())) return false
                                    // Links outside the site are handed to other apps
                                    return try {
                                        ctx.startActivity(Intent(Intent.ACTION_VIEW, target))
                                        true
                                    } catch (_: Exception) {
                                        false
                                    }
                                }

                                // Writes currentUrl only when it differs, so an unchanged URL
                                // causes no extra recomposition.
                                override fun onPageFinished(view: WebView?, url: String?) {
                                    super.onPageFinished(view, url)
                                    isRefreshing = false
                                    showSplash = false
                                    if (url != null && url != currentUrl) {
                                        currentUrl = url
                                    }
                                }
                            }
                            webChromeClient = object : WebChromeClient() {
                                // Example: progress 45 draws the top bar at 0.45 of its width; 100
                                // also ends refresh and splash, in case onPageFinished comes
                                // later.
                                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                                    super.onProgressChanged(view, newProgress)
                                    loadingProgress = newProgress
                                    if (newProgress >= 100) {
                                        isRefreshing = false
                                        showSplash = false
                                    }
                                    // view.url can change before onPageFinished, so the tab
                                    // highlight follows navigation while a page is still loading.
                                    val url = view?.url
                                    if (url != null && url != currentUrl) {
                                        currentUrl = url
                                    }
                                }

                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>?,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    // Null arguments mean there is nothing to answer, so the
                                    // WebView is told the request was not handled.
                                    if (filePathCallback == null || fileChooserParams == null) return false
                                    return onShowFileChooserHandler(filePathCallback, fileChooserParams)
                                }
                            }

                            settings.apply {
                                javaScriptEnabled = true
                                domStorageEnabled = true
                                databaseEnabled = true
                                allowFileAccess = false
                                allowContentAccess = true
                                setGeolocationEnabled(true)
                                cacheMode = WebSettings.LOAD_DEFAULT
                            }

                            // Guarded because the setting exists only on WebView versions that
                            // report this feature.
                            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                                WebSettingsCompat.setWebAuthenticationSupport(
                                    settings,
                                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
                                )
                            }

                            // Expose the native bridge to page scripts
                            val activityRef = ctx as? MainActivity
                            // If the view context is not a MainActivity, the bridge object is
                            // simply not added.
                            if (activityRef != null) {
                                addJavascriptInterface(WebAppInterface(activityRef), "AndroidInterface")
                            }

                            // Keep the WebView reference and pass it to the host
                            webViewState.value = this
                            // Called before loadUrl, so the host holds the WebView by the time the
                            // first page starts.
                            onWebViewRefCreated(this)

                            // Load Initial App Link
                            loadUrl(initialUrl)
                        }
                    },
                    modifier = Modifier.fillMaxSize()
                )
            }

            // Smooth Progress Bar at the Top
            if (loadingProgress in 1..89 && !showSplash) {
                LinearProgressIndicator(
                    progress = { loadingProgress / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .align(Alignment.TopCenter),
                    color = Color(0xFFD49A31),
                    trackColor = Color.Transparent
                )
            }

            // ==========================================
            // 🍺 SPLASH SCREEN 🍺
            // ==========================================
            AnimatedVisibility(
                visible = showSplash,
                modifier = Modifier.fillMaxSize(),
                exit = fadeOut(animationSpec = tween(durationMillis = 600))
            ) {
                // Drawn after the WebView in the same Box, so it covers the page until showSplash
                // turns false, then fades out over 600 ms.
                BeerSplashScreen()
            }

            // Native Overlays
            if (showSettings) {
                // Drawn over the WebView; an update found from settings uses the same
                // pendingUpdate dialog as the automatic check.
                AppSettingsScreen(
                    onBack = { showSettings = false },
                    onAppUpdate = { update -> pendingUpdate = update }
                )
            }

            // The sheet closes on every choice; "app:settings" opens the native overlay, and every
            // other entry, logout included, loads its URL in the WebView.
            if (showMoreMenu) {
                MoreMenuBottomSheet(
                    onDismissRequest = { showMoreMenu = false },
                    onItemSelect = { item ->
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        showMoreMenu = false
                        if (item.url == "app:settings") {
                            showSettings = true
                        } else {
                            webViewState.value?.loadUrl(item.url)
                        }
                    }
                )
            }

            // App update dialog
            pendingUpdate?.let { update ->
                UpdateAvailableDialog(
                    updateInfo = update,
                    onDismiss = { pendingUpdate = null },
                    onDownload = { apkUrl ->
                        pendingUpdate = null
                        try {
                            // pendingUpdate is cleared before this call, so the dialog closes even
                            // when no app can open the link and the error is only logged.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                        } catch (e: Exception) {
                            Log.e("UpdateDownload", "Nelze otevřít odkaz ke stažení: ${e.message}")
                        }
                    }
                )
            }
        }
    }
}

// ==========================================
// 🎨 BOTTOM SHEET: EXTRA MENU NATIVE OPTIONS
// ==========================================
@Composable
fun MoreMenuBottomSheet(
    onDismissRequest: () -> Unit,
    onItemSelect: (MoreMenuItem) -> Unit
) {
    // Each entry is either a site URL or the "app:settings" marker, which MainAppScreen handles
    // natively; isLogout only changes the colours.
    val moreItems = remember {
        listOf(
            MoreMenuItem("Můj profil", "👤", "https://beer-map.example/uzivatel"),
            MoreMenuItem("Skupiny", "👥", "https://beer-map.example/skupiny"),
            MoreMenuItem("Správa deníku", "📕", "https://beer-map.example/sprava-deniku"),
            MoreMenuItem("Kde jsem byl", "📍", "https://beer-map.example/kde-jsem-byl"),
            MoreMenuItem("Statistiky", "📊", "https://beer-map.example/statistiky"),
            MoreMenuItem("Nastavení", "⚙️", "app:settings"),
            MoreMenuItem("O projektu", "ℹ️", "https://beer-map.example/o-projektu"),
            MoreMenuItem("Odhlásit se", "🚪", "https://beer-map.example/odhlaseni", isLogout = true)
        )
    }

    // Dismissal by swipe or outside tap reaches the caller through onDismissRequest, which hides
    // the sheet.
    ModalBottomSheet(
        onDismissRequest = onDismissRequest,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = Color(0xFF0E1216),
        contentColor = Color.White,
        tonalElevation = 8.dp
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)
                .padding(bottom = 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                text = "DALŠÍ MOŽNOSTI",
                modifier = Modifier.padding(start = 4.dp, bottom = 16.dp),
                color = Color(0xFFD49A31),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp
            )

            // The whole row is clickable; the clip before clickable keeps the ripple inside the
            // rounded corners.
            moreItems.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onItemSelect(item) }
                        .padding(horizontal = 10.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Logout entries get a red-tinted circle and red text; the others get a
                        // faint white circle.
                        Box(
                            modifier = Modifier
                                .size(40.dp)
                                .clip(CircleShape)
                                .background(if (item.isLogout) Color(0x22EF4444) else Color(0x15FFFFFF)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(text = item.icon, fontSize = 18.sp)
                        }
                        Spacer(modifier = Modifier.width(14.dp))
                        Text(
                            text = item.title,
                            color = if (item.isLogout) Color(0xFFEF4444) else Color.White,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Text(text = "›", color = Color(0xFF64748B), fontSize = 20.sp)
                }
            }
        }
    }
}

// ==========================================
// ✨ SPLASH SCREEN ✨
// ==========================================
@Composable
fun BeerSplashScreen() {
    // The scale runs 0.92 → 1.08 in 1200 ms and back in Reverse mode, so one full pulse takes 2400
    // ms and repeats while the splash is shown.
    val infiniteTransition = rememberInfiniteTransition(label = "beer_pulse")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "pulse_scale"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFF070C0F),
                        Color(0xFF14191E),
                        Color(0xFF070C0F)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // Essential Pulse Circle
            Box(
                modifier = Modifier
                    .size(110.dp)
                    .scale(pulseScale)
                    .clip(CircleShape)
                    .background(Color(0x22D49A31))
                    .border(2.dp, Color(0xFFD49A31), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "🍺",
                    fontSize = 54.sp
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Text(
                text = "LOKÁLNÍ TURISTA",
                color = Color(0xFFD49A31),
                fontSize = 24.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = 1.5.sp
            )

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = "Vaše pivní mapa & deník trasa",
                color = Color(0xFF94A3B8),
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )

            Spacer(modifier = Modifier.height(32.dp))

            // Refined circular loading indicator
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color(0xFFD49A31),
                strokeWidth = 3.dp
            )
        }
    }
}

// ==========================================
// 📱 NATIVE BOTTOM NAVIGATION BAR COMPONENT
// ==========================================
@Composable
fun NativeBottomNavigationBar(
    items: List<NavItem>,
    currentUrl: String,
    onItemSelect: (NavItem) -> Unit
) {
    // navigationBarsPadding keeps the tabs above the system navigation bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0E1216))
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            items.forEach { item ->
                val isActive = remember(item.route, currentUrl) {
                    when {
                        item.route == "/domov" -> {
                            // Home is active on the site root as well as on any /domov page
                            currentUrl.endsWith(".example/") || currentUrl.endsWith(".example") || currentUrl.contains("/domov")
                        }
                        item.route == "more" -> {
                            currentUrl == "app:settings" ||
                            currentUrl.contains("/sprava-deniku") || currentUrl.contains("/kde-jsem-byl") ||
                            currentUrl.contains("/statistiky") || currentUrl.contains("/uzivatel") ||
                            currentUrl.contains("/profil") || currentUrl.contains("/skupiny") ||
                            currentUrl.contains("/o-projektu")
                        }
                        else -> {
                            // A plain substring test, so a route anywhere in the URL, including
                            // the query, counts as a match.
                            currentUrl.contains(item.route)
                        }
                    }
                }

                // The badge has a fixed 48 dp size and no weight, while the regular tabs each take
                // weight 1f; the badge does not use isActive.
                if (item.isAction) {
                    // Center Action Badge
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.linearGradient(
                                    colors = listOf(
                                        Color(0xFFF59E0B),
                                        Color(0xFFD49A31)
                                    )
                                )
                            )
                            .clickable { onItemSelect(item) },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = item.icon, fontSize = 22.sp)
                    }
                } else {
                    // Regular Tab Item
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onItemSelect(item) },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Icon and label share the gold colour when active; the label also turns
                        // bold.
                        Text(
                            text = item.icon,
                            color = if (isActive) Color(0xFFD49A31) else Color(0xFF64748B),
                            fontSize = 18.sp
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = item.title,
                            color = if (isActive) Color(0xFFD49A31) else Color(0xFF64748B),
                            fontSize = 10.sp,
                            fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
                        )
                    }
                }
            }
        }
    }
}
