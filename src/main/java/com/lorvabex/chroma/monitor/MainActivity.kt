/*
 * Runs a single-screen camera monitor with three views stacked in one FrameLayout: a connect
 * screen, a full-screen WebView showing the camera's page, and a lost-link overlay, all switched
 * by show(). A connect try either joins a Wi-Fi network whose SSID starts with a fixed prefix,
 * through a ConnectivityManager request that then binds the process to it, or points at a typed
 * address. Both paths poll /info on one background executor until the camera answers, then go
 * live. While live, a watcher repeats that poll every three seconds to raise or clear the overlay.
 * Views and state change only on the main thread, and the attempt counter drops results from
 * superseded tries.
 */
package com.lorvabex.chroma.monitor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PatternMatcher
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.window.OnBackInvokedDispatcher
import androidx.core.view.isVisible
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Helps you join the camera's Wi-Fi, then shows what the camera is showing.
 *
 * [connectToCamera] joins the camera's access point through a
 * [WifiNetworkSpecifier] and binds the process to that network, so the camera
 * page at 10.42.0.1 loads in the WebView.
 */
class MainActivity : Activity() {

    /**
     * Shared constants: the preferences file name, the Wi-Fi match and default passphrase, the
     * permission name with its request code, and the palette used by every view helper.
     */
    private companion object {
        const val PREFS = "chroma"
        const val SSID_PREFIX = "CHROMA-"
        const val DEFAULT_PASSWORD = "chromamonitor"
        const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"
        /**
         * Only an identifier for this app's permission request; onRequestPermissionsResult ignores
         * any other code.
         */
        const val REQUEST_LOCAL_NETWORK = 37

        /** The camera's address on its own access point. */
        const val CAMERA = "10.42.0.1:8080"

        /**
         * Parsed once, when the companion object is first used, then reused by every screen
         * builder.
         */
        val BG = Color.parseColor("#0A0A0B")
        val SURFACE = Color.parseColor("#141417")
        val LINE = Color.parseColor("#2C2C31")
        val TEXT = Color.parseColor("#F4F4F5")
        val DIM = Color.parseColor("#8B8B94")
    }

    /**
     * Network callbacks and executor jobs come back through this handler, so stage, attempt and
     * the views are only touched on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * A single thread runs the /info fetches one after another, so a connect poll and a watcher
     * poll never run at the same time.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Lazy because system services and preferences need the Activity's context, which is not ready
     * while fields are initialised.
     */
    private val cm by lazy { getSystemService(ConnectivityManager::class.java) }
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    /**
     * CONNECT is idle, CONNECTING is waiting for the Wi-Fi request or the camera's first answer,
     * and LIVE shows the WebView; cancel, disconnect and failures return to CONNECT.
     */
    private enum class Stage { CONNECT, CONNECTING, LIVE }

    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var connectView: View
    private lateinit var lostView: View
    private lateinit var statusText: TextView
    private lateinit var connectButton: TextView
    private lateinit var spinner: ProgressBar

    /**
     * Read by the back handler, the key handlers, the connect button and the watcher to decide
     * what each one does.
     */
    private var stage = Stage.CONNECT
    /**
     * The callback of the pending or joined Wi-Fi request; releaseWifi unregisters it and sets it
     * back to null.
     */
    private var wifiCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Each connection try takes a new value, and every callback or posted result compares the
     * value it captured with this one. cancel, disconnect and onDestroy only bump it, so anything
     * still in flight from an older try is dropped.
     */
    private var attempt = 0  // lets stale callbacks know they have been superseded
    /**
     * The host:port that fetchInfo, goLive and the watcher build URLs from; connectToCamera resets
     * it to CAMERA and connectToAddress replaces it with the typed address.
     */
    private var host = CAMERA

    // -- lifecycle ------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The views are built and added before setContentView: show() and the lateinit fields need
        // them to exist.
        super.onCreate(savedInstanceState)

        root = FrameLayout(this).apply { setBackgroundColor(BG) }
        web = makeWebView()
        connectView = makeConnectView()
        lostView = makeLostView()

        // Children added later draw on top, so the lost overlay covers the WebView and the connect
        // screen covers both.
        root.addView(web, match())
        root.addView(connectView, match())
        root.addView(lostView, match())
        setContentView(root)

        // From API 33 back gestures go through the dispatcher; older versions reach goBack through
        // onBackPressed below.
        if (Build.VERSION.SDK_INT >= 33) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { goBack() }
        }

        // Sets the initial visibility, orientation and system-bar state for the connect screen.
        show(Stage.CONNECT)
    }

    /**
     * The watcher stops first so it posts no more ticks, and the try is superseded so no pending
     * result or retry reaches the shut-down executor. The process is unbound before the WebView
     * and the executor are torn down.
     */
    override fun onDestroy() {
        // Nothing clears attempt back, so every callback or result captured before this point
        // fails its id check.
        stopWatching()
        attempt++
        releaseWifi()
        web.destroy()
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Kept so back presses still reach goBack on versions without the dispatcher callback.
     */
    @Deprecated("Android 10 to 12 only; newer versions use the OnBackInvokedCallback above")
    override fun onBackPressed() = goBack()

    // -- screens --------------------------------------------------------------

    private fun show(s: Stage, status: String = "") {
        // Every stage change hides the lost overlay, so only lost() raises it, and only while the
        // stage stays LIVE.
        stage = s
        // The connect screen covers both CONNECT and CONNECTING; the spinner, the button label and
        // the status line tell the two apart.
        connectView.isVisible = s != Stage.LIVE
        web.visibility = if (s == Stage.LIVE) View.VISIBLE else View.INVISIBLE
        lostView.isVisible = false

        // An empty status hides the line rather than leaving a blank gap in the column.
        spinner.isVisible = s == Stage.CONNECTING
        connectButton.text = if (s == Stage.CONNECTING) "Cancel" else "Connect"
        statusText.text = status
        statusText.isVisible = status.isNotEmpty()

        // The camera is the whole point in the viewer: free rotation, no chrome,
        // and keep the screen on while we are watching.
        val live = s == Stage.LIVE
        requestedOrientation = if (live) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                               else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        if (live) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // insetsController can be null, and then the system bars are left as they are.
        window.insetsController?.also { c ->
            if (live) {
                c.hide(WindowInsets.Type.systemBars())
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                c.show(WindowInsets.Type.systemBars())
            }
        }
    }

    /**
     * Builds the connect screen column and stores the spinner, status line and connect button in
     * fields so show() can update them.
     */
    private fun makeConnectView(): View {
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(32), dp(24), dp(32), dp(24))
        }

        // This spacer and the one at the bottom both have weight 1 and share the spare height
        // equally, which centres the main block and pushes the links and tips to the bottom.
        col.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f)) // top spacer

        col.addView(
            ImageView(this).apply {
                setImageResource(R.drawable.chroma_logo)
                adjustViewBounds = true
            },
            LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = dp(20)
            },
        )

        col.addView(label("CHROMA", 30f, TEXT, bold = true).apply { letterSpacing = 0.35f })
        col.addView(label("MONITOR", 12f, DIM, bold = true).apply {
            letterSpacing = 0.4f
            setPadding(0, dp(6), 0, dp(36))
        })

        col.addView(label("Connect to your camera", 22f, TEXT, bold = true))
        col.addView(
            label(
                "On the camera, turn on Settings → Monitor → Wireless Monitor. " +
                "Then tap Connect and choose your camera's network (CHROMA-…) when " +
                "Android asks.",
                15f, DIM,
            ).apply {
                setPadding(0, dp(10), 0, dp(28))
                setLineSpacing(0f, 1.25f)
            },
        )

        spinner = ProgressBar(this).apply {
            indeterminateTintList = ColorStateList.valueOf(TEXT)
        }
        col.addView(spinner, LinearLayout.LayoutParams(dp(36), dp(36)).apply {
            bottomMargin = dp(16)
        })

        statusText = label("", 14f, DIM).apply { setPadding(0, 0, 0, dp(16)) }
        col.addView(statusText)

        // One button serves two purposes: during CONNECTING it cancels, otherwise it starts a
        // Wi-Fi join once the local network permission is in place.
        connectButton = pill("Connect", filled = true) {
            if (stage == Stage.CONNECTING) cancel() else withLocalNetwork { connectToCamera() }
        }
        col.addView(connectButton, LinearLayout.LayoutParams(dp(260), dp(52)))

        col.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f)) // bottom spacer

        val links = LinearLayout(this).apply {
            gravity = Gravity.CENTER
            orientation = LinearLayout.HORIZONTAL
        }
        links.addView(link("Camera password") { askPassword() })
        links.addView(label("·", 14f, LINE).apply { setPadding(dp(12), 0, dp(12), 0) })
        links.addView(link("Other address") { askAddress() })
        col.addView(links)

        col.addView(label("Tip: the volume buttons take a picture.", 12f, LINE).apply {
            setPadding(0, dp(14), 0, 0)
        })

        col.addView(label("lanternworks", 11f, LINE).apply {
            letterSpacing = 0.2f
            setPadding(0, dp(6), 0, 0)
        })

        // The column adds the system bar insets to its fixed padding, so content stays clear of
        // the bars while they are shown; the insets are returned unconsumed.
        col.setOnApplyWindowInsetsListener { v, insets ->
            val t = insets.getInsets(WindowInsets.Type.systemBars())
            v.setPadding(dp(32), dp(24) + t.top, dp(32), dp(24) + t.bottom)
            insets
        }
        return col
    }

    /**
     * Builds the overlay shown over the live view while the link is down; the watcher hides it
     * again when the camera answers.
     */
    private fun makeLostView(): View =
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(0xC80A0A0B.toInt())
            isClickable = true  // swallow touches so the WebView cannot be poked

            // The spinner runs for as long as the overlay is shown, because the watcher keeps
            // polling behind it.
            val spin = ProgressBar(context).apply {
                indeterminateTintList = ColorStateList.valueOf(TEXT)
            }
            addView(spin, LinearLayout.LayoutParams(dp(36), dp(36)).apply {
                bottomMargin = dp(16)
            })
            addView(label("Lost the camera", 20f, TEXT, bold = true))
            addView(
                label("Reconnecting… Keep the phone close to the camera.", 14f, DIM).apply {
                    setPadding(0, dp(8), 0, dp(24))
                },
            )
            // The only way out from this overlay besides back, which on LIVE asks before
            // disconnecting.
            addView(
                pill("Disconnect", filled = false) { disconnect() },
                LinearLayout.LayoutParams(dp(200), dp(48)),
            )
        }

    /**
     * Builds the WebView that shows the camera page; the page script drives the camera, and
     * onKeyDown calls into it.
     */
    private fun makeWebView(): WebView =
        WebView(this).apply {
            setBackgroundColor(Color.BLACK)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Lets the camera page start its video without a tap.
                mediaPlaybackRequiresUserGesture = false
                builtInZoomControls = false
                setSupportZoom(false)
            }
            // No overscroll bounce.
            overScrollMode = WebView.OVER_SCROLL_NEVER
            isHapticFeedbackEnabled = true
            webViewClient = object : WebViewClient() {
                // Only main-frame errors count; a failed image or script inside the page does not
                // raise the overlay.
                override fun onReceivedError(
                    view: WebView, request: WebResourceRequest, error: WebResourceError,
                ) {
                    // A main frame that will not load while live means the link
                    // dropped under us. Show the lost screen.
                    if (request.isForMainFrame && stage == Stage.LIVE) lost()
                }

                // Block every navigation: the monitor only shows the camera page
                // it loaded itself.
                override fun shouldOverrideUrlLoading(
                    view: WebView, request: WebResourceRequest,
                ): Boolean = true
            }
        }

    // -- the connection -------------------------------------------------------

    /**
     * The camera's network has no Internet, so this app talks to the camera
     * directly, and from API 37 that needs the local network permission. If it
     * is missing, ask for it and run [action] once it is granted.
     */
    private fun withLocalNetwork(action: () -> Unit) {
        // Below API 37, or once the permission is granted, the action runs at once.
        val needs = Build.VERSION.SDK_INT >= 37 &&
            checkSelfPermission(LOCAL_NETWORK) != PackageManager.PERMISSION_GRANTED
        if (!needs) return action()

        // Only one action is held; a second request before the result arrives replaces the first.
        afterPermission = action
        requestPermissions(arrayOf(LOCAL_NETWORK), REQUEST_LOCAL_NETWORK)
    }

    /**
     * The action waiting for the permission result; it is cleared before it runs so it cannot run
     * twice.
     */
    private var afterPermission: (() -> Unit)? = null

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass.
        if (requestCode != REQUEST_LOCAL_NETWORK) return

        val action = afterPermission
        afterPermission = null

        // A cancelled request delivers an empty grantResults, which firstOrNull maps to null, so
        // it takes the denied path below just as a refusal does.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) return action?.invoke() ?: Unit

        // Denied: explain where the permission can be granted.
        show(Stage.CONNECT, "CHROMA Monitor needs the Nearby devices permission to talk to the camera.")
        // Sends the user to this app's details page in system settings, where the permission can
        // be switched on.
        AlertDialog.Builder(this)
            .setTitle("Allow Nearby devices")
            .setMessage(
                "Android only lets CHROMA Monitor reach your camera with the Nearby " +
                "devices permission. Open the app's settings, tap Permissions, then " +
                "Nearby devices, and choose Allow."
            )
            .setPositiveButton("Open settings") { _, _ ->
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", packageName, null),
                    )
                )
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    /**
     * Starts a join to the camera's own access point; the result comes back through the callback,
     * which then hands over to waitForCamera.
     */
    private fun connectToCamera() {
        // A join always targets the fixed camera address, even when an earlier try used another
        // address.
        host = CAMERA
        // When no password was saved, or the saved entry was removed with Default, the built-in
        // passphrase is used.
        val password = prefs.getString("password", DEFAULT_PASSWORD) ?: DEFAULT_PASSWORD
        show(Stage.CONNECTING, "Looking for a CHROMA camera…")

        // Drops any earlier request and binding before the new one, so only this try's callback
        // stays registered.
        releaseWifi()
        val id = ++attempt

        // A prefix pattern lets the system offer any network whose SSID starts with the prefix;
        // the user picks one in the system dialog.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(SSID_PREFIX, PatternMatcher.PATTERN_PREFIX))
            .setWpa2Passphrase(password)
            .build()

        // The access point has no Internet, so don't ask for it.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        // Every callback posts to the main thread and checks its captured id, so a callback from a
        // cancelled try changes nothing.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Binding the whole process sends the HTTP fetches and the WebView traffic over
                // the camera's network rather than the phone's default one.
                cm.bindProcessToNetwork(network)
                ui.post { if (id == attempt) waitForCamera(id) }
            }

            // Called when the request is not met within the timeout passed to requestNetwork, or
            // when the user dismisses the dialog.
            override fun onUnavailable() {
                ui.post {
                    if (id != attempt) return@post
                    wifiCallback = null
                    show(
                        Stage.CONNECT,
                        "No camera joined. Check Wireless Monitor is on, the phone is " +
                            "close, and the camera password is right.",
                    )
                }
            }

            // Ignored while CONNECTING; if the network drops during the /info polls, those polls
            // fail and run out their tries instead.
            override fun onLost(network: Network) {
                ui.post { if (id == attempt && stage == Stage.LIVE) lost() }
            }
        }
        wifiCallback = callback
        // With a 90 000 ms timeout, onUnavailable fires after 90 seconds if no matching network
        // has been joined.
        cm.requestNetwork(request, callback, 90_000) // give the user time to pick the network
    }

    /** For a camera already on the same network as the phone. No binding, no
     *  joining: we just point at an address and watch. */
    private fun connectToAddress(address: String) {
        // Unbinding makes the fetches and the page go over the phone's current network.
        releaseWifi()
        host = address.removePrefix("http://").trimEnd('/')
        show(Stage.CONNECTING, "Connecting to $host…")
        // The new id supersedes any earlier try before polling starts.
        waitForCamera(++attempt)
    }

    /**
     * Asks /info once a second, up to [tries] times, and goes live as soon as
     * the camera answers.
     */
    private fun waitForCamera(id: Int, tries: Int = 20) {
        // A retry queued by postDelayed may run after a cancel or a newer try; this check stops it
        // there.
        if (id != attempt) return
        statusText.text = "Connecting to the camera…"
        statusText.isVisible = true

        // fetchInfo blocks, so it runs on the executor and only the outcome is posted back to the
        // main thread.
        io.execute {
            val info = fetchInfo()
            ui.post {
                if (id != attempt) return@post
                when {
                    info != null -> goLive(info)
                    // With the default of 20, the camera gets up to 20 fetches with a one-second
                    // pause after each failed one; each fetch can also wait on its own timeouts.
                    tries > 1 -> ui.postDelayed({ waitForCamera(id, tries - 1) }, 1_000)
                    else -> {
                        // Giving up also drops the Wi-Fi request and the binding, so the phone
                        // returns to its usual network.
                        releaseWifi()
                        show(Stage.CONNECT, "Joined, but the camera didn't answer. Is Wireless Monitor on?")
                    }
                }
            }
        }
    }

    /** Off the UI thread. Returns the camera's /info, or null when it does not
     *  answer, so this is also the readiness check. */
    private fun fetchInfo(): JSONObject? = try {
        // Any failure, whether a refused connection, a timeout, a malformed URL from a typed
        // address or a body that is not valid JSON, ends in the outer catch and gives null.
        val connection = URL("http://$host/info").openConnection() as HttpURLConnection
        connection.connectTimeout = 2_500
        connection.readTimeout = 2_500
        connection.useCaches = false
        try {
            // Only a 200 counts as an answer; any other status gives null without reading the
            // body.
            if (connection.responseCode != 200) null
            else JSONObject(connection.inputStream.bufferedReader().readText())
        } finally {
            // Runs on every path, after the body has been read.
            connection.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Runs on the main thread once the first /info answer arrives.
     */
    private fun goLive(info: JSONObject) {
        // Resets the miss count so failures from an earlier live session cannot cut the patience
        // of this one short.
        misses = 0
        show(Stage.LIVE)
        web.loadUrl("http://$host/")
        // The camera's name from /info labels the view for accessibility, falling back when the
        // field is missing.
        web.contentDescription = "${info.optString("name", "CHROMA")}, live camera screen"
        startWatching()
    }

    // While live, the camera answers /info. Two straight misses means the link
    // is gone, so show the lost screen.
    private var misses = 0
    /**
     * Each run posts one fetch, and the result reposts the watcher three seconds later, so ticks
     * never overlap; a stage or attempt change ends the chain.
     */
    private val watcher = object : Runnable {
        override fun run() {
            if (stage != Stage.LIVE) return
            // Captures the try this tick belongs to, so a result that arrives after a disconnect
            // or new try is dropped.
            val id = attempt
            io.execute {
                val ok = fetchInfo() != null
                ui.post {
                    if (id != attempt || stage != Stage.LIVE) return@post
                    if (ok) {
                        // Recovery: the first answer after the overlay went up hides it and
                        // reloads the page, since the old page lost its stream.
                        if (lostView.isVisible) {
                            lostView.isVisible = false
                            web.loadUrl("http://$host/") // reload the page
                        }
                        misses = 0
                    } else if (++misses >= 2) {      // two ticks of patience
                        lost()
                    }
                    // The overlay does not stop the polling: the watcher keeps ticking so it can
                    // notice the camera coming back.
                    ui.postDelayed(this, 3_000)
                }
            }
        }
    }

    private fun startWatching() {
        // Removing first makes sure only one watcher chain is ever queued, even if goLive runs
        // twice.
        ui.removeCallbacks(watcher)
        ui.postDelayed(watcher, 3_000)
    }

    /**
     * Removes only a tick that is still queued; a fetch already on the executor is caught by its
     * own stage and id check.
     */
    private fun stopWatching() = ui.removeCallbacks(watcher)

    /**
     * Called from the page-error handler, onLost and the watcher, and does nothing unless the
     * stage is LIVE.
     */
    private fun lost() {
        if (stage == Stage.LIVE) lostView.isVisible = true
    }

    // -- navigation -----------------------------------------------------------

    private fun goBack() {
        // Back never leaves the live view at once: it first asks for confirmation.
        when (stage) {
            Stage.LIVE -> AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Disconnect from the camera?")
                .setMessage("The camera keeps running. Connect again any time.")
                .setPositiveButton("Disconnect") { _, _ -> disconnect() }
                .setNegativeButton("Stay", null)
                .show()
            Stage.CONNECTING -> cancel()     // the user backed out of waiting: honour it
            Stage.CONNECT -> finish()
        }
    }

    /**
     * Bumping attempt first makes the pending Wi-Fi callback, any running poll and any queued
     * retry discard their results.
     */
    private fun cancel() {
        attempt++
        releaseWifi()
        show(Stage.CONNECT)
    }

    /**
     * Unlike cancel, this also ends the watcher and blanks the page, because both only run in
     * LIVE.
     */
    private fun disconnect() {
        attempt++
        stopWatching()
        web.loadUrl("about:blank")       // stop pulling the stream
        releaseWifi()
        show(Stage.CONNECT)
    }

    /**
     * Safe to call at any stage: it undoes the binding and the Wi-Fi request if they exist and
     * otherwise does nothing harmful.
     */
    private fun releaseWifi() {
        cm.bindProcessToNetwork(null)
        // unregisterNetworkCallback throws if the callback is no longer registered; runCatching
        // swallows that.
        wifiCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        wifiCallback = null
    }

    // -- hardware keys --------------------------------------------------------

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The volume keys act as the shutter only while live; on the other screens they keep their
        // usual role.
        if (stage == Stage.LIVE && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            // repeatCount is 0 only for the first down event, so holding the key fires the shutter
            // once rather than repeatedly.
            if (event.repeatCount == 0) {        // one press, one photograph
                // The guard makes this a no-op on a page that does not define that object.
                web.evaluateJavascript("window.chroma && window.chroma.action('shutter')", null)
                web.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
            }
            return true
        }
        // Any other key, or any key outside LIVE, keeps its default handling.
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Swallow it: otherwise the volume HUD pops up over the live view.
        if (stage == Stage.LIVE && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
            // Down and up are both consumed while live, matching onKeyDown.
            return true
        return super.onKeyUp(keyCode, event)
    }

    // -- dialogs and helpers --------------------------------------------------

    private fun askPassword() {
        // Shows the saved password, or the default if none is saved, so the field is never empty
        // at first.
        val stored = prefs.getString("password", DEFAULT_PASSWORD) ?: DEFAULT_PASSWORD
        val field = input(stored, password = true)
        // Save stores a blank field as the default; Default removes the key so later reads fall
        // back to it.
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Camera password")
            .setMessage("Shown on the camera in Settings → Monitor. Unless it was changed, it's chromamonitor.")
            .setView(padded(field))
            .setPositiveButton("Save") { _, _ ->
                prefs.edit().putString("password", field.text.toString().ifBlank { DEFAULT_PASSWORD }).apply()
            }
            .setNeutralButton("Default") { _, _ ->
                prefs.edit().remove("password").apply()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The saved address comes back as the field's text, so the user can reconnect to the same
     * address without retyping it.
     */
    private fun askAddress() {
        val stored = prefs.getString("address", "") ?: ""
        val field = input(stored, password = false).apply { hint = "192.168.1.20:8080" }
        AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Other address")
            .setMessage("For a camera that's already on the same network as this phone, or for testing. The phone stays on its current Wi-Fi.")
            .setView(padded(field))
            .setPositiveButton("Connect") { _, _ ->
                val addr = field.text.toString().trim()
                // An empty entry closes the dialog without saving anything or connecting.
                if (addr.isNotEmpty()) {
                    prefs.edit().putString("address", addr).apply()
                    withLocalNetwork {
                        connectToAddress(if (':' !in addr.removePrefix("http://")) "$addr:8080" else addr)
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // -- tiny view helpers ----------------------------------------------------

    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
    ).toInt()

    /**
     * Full-size layout params for the three stacked views in the root frame.
     */
    private fun match() = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
    )

    /**
     * The base for every text view here: centred text and an optional bold face; pill and link
     * build on it.
     */
    private fun label(text: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(this).apply {
            this.text = text
            textSize = size
            setTextColor(color)
            gravity = Gravity.CENTER
            if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

    /**
     * A filled pill is light text colour on dark text and the outline style is the reverse; the
     * corner radius of 26 dp is half of the 52 dp connect button's height.
     */
    private fun pill(text: String, filled: Boolean, action: () -> Unit) =
        label(text, 16f, if (filled) BG else TEXT, bold = true).apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(26).toFloat()
                setColor(if (filled) TEXT else SURFACE)
                if (!filled) setStroke(dp(1), LINE)
            }
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
        }

    /**
     * A padded, clickable label for the small links along the bottom of the connect screen.
     */
    private fun link(text: String, action: () -> Unit) =
        label(text, 14f, DIM).apply {
            setPadding(dp(4), dp(10), dp(4), dp(10))
            isClickable = true
            setOnClickListener { action() }
        }

    /**
     * Builds a single-line field for the dialogs; the password variation keeps the text readable,
     * and the URI variation is for addresses.
     */
    private fun input(value: String, password: Boolean) = EditText(this).apply {
        setText(value)
        setSingleLine()
        inputType = if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        // Puts the cursor after the pre-filled text, so typing adds to it instead of starting at
        // the front.
        setSelection(text.length)
    }

    /**
     * Wraps a dialog field so it does not touch the dialog's edges.
     */
    private fun padded(v: View) = FrameLayout(this).apply {
        setPadding(dp(20), dp(8), dp(20), 0)
        addView(v)
    }
}
