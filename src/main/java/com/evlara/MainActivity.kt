/*
 * Hosts the app's locally served web page full-screen in a WebView and connects it to the native
 * side. The page calls the Bridge inner class through the `GlyphApp` script object to save images,
 * read or change language, theme and matrix level, and take over Back; the activity calls the page
 * back through `glyphBack()` and `glyphTheme()`. Bridge methods run on a WebView background
 * thread, so any work that touches views, activities or system services is posted with
 * runOnUiThread. The activity also passes file-chooser requests to the system picker, keeps its
 * colours in step with the theme, and starts LiveService once a pairing exists.
 */
package com.evlara

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

class MainActivity : Activity() {

    /** JavaScript interface exposed to the page as `GlyphApp`. */
    private inner class Bridge {
        @JavascriptInterface
        fun save(cells: String) {
            val levels = cells.split(',')
                .mapNotNull { it.toIntOrNull()?.takeIf { level -> level in 0..255 } }
            // mapNotNull drops any entry that is not an integer in 0..255. A single bad value
            // therefore leaves fewer than 625 levels, and the whole save is ignored without an
            // error.
            if (levels.size != FrameServer.FRAME_SIZE) return
            // The page works in a 0..255 grid; the phone takes a 12-bit 0..4095 frame.
            app.saveImage(IntArray(levels.size) { levels[it] * FrameServer.MAX_LED / 255 })
        }

        @JavascriptInterface
        fun pairing() {
            // Activities must be started on the main thread, so the call is posted from the bridge
            // thread.
            runOnUiThread { startActivity(Intent(this@MainActivity, PairingActivity::class.java)) }
        }

        @JavascriptInterface
        fun linked(): Boolean = app.pairing.count > 0

        @JavascriptInterface
        fun lang(): String = if (resources.configuration.locales[0].language == "es") "es" else "en"

        @JavascriptInterface
        fun setLang(tag: String) {
            runOnUiThread {
                // Tags other than "es" and "en" are ignored. Setting the application locales makes
                // the system apply the new locale to the app.
                if (tag == "es" || tag == "en") {
                    getSystemService(LocaleManager::class.java)
                        .applicationLocales = LocaleList.forLanguageTags(tag)
                }
            }
        }

        @JavascriptInterface
        fun theme(): String = app.themeName

        /** Stores the page's theme choice. */
        @JavascriptInterface
        fun setTheme(value: String) {
            // Values outside the three accepted names are dropped; valid ones go to the
            // application object.
            runOnUiThread { if (value in setOf("light", "dark", "system")) app.setTheme(value) }
        }

        /** Whether night mode is active right now. */
        @JavascriptInterface
        fun dark(): Boolean = resources.configuration.isNightModeActive

        @JavascriptInterface
        fun matrixLevel(): Int = app.matrixLevel

        @JavascriptInterface
        fun setMatrixLevel(level: Int) {
            // The setter is posted to the main thread, so a matrixLevel() read made right after
            // this call may still return the old value.
            runOnUiThread { app.matrixLevel = level }
        }

        @JavascriptInterface
        fun glyphSettings() {
            runOnUiThread {
                // A launch intent for the Glyph app's package is used when that app is installed;
                // otherwise the system settings action is tried. If neither opens, the failure is
                // only logged.
                val intent = packageManager.getLaunchIntentForPackage(GLYPH_APP)
                    ?: Intent("android.settings.ACTION_GLYPHS_SETTINGS")
                runCatching { startActivity(intent) }
                    .onFailure { Log.w("GlyphApp", "Glyph settings did not open", it) }
            }
        }

        @JavascriptInterface
        @Throws(PackageManager.NameNotFoundException::class)
        fun version(): String =
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

        /**
         * While the page shows an overlay, system Back is routed to the page so it can close it.
         */
        @JavascriptInterface
        fun overlay(open: Boolean) {
            runOnUiThread {
                // `closing` mirrors whether closeInPage is registered. Repeated calls with the
                // same state do nothing, so the callback is never registered twice or unregistered
                // while absent. Calls that arrive after the activity is destroyed are skipped.
                if (open != closing && !isDestroyed) {
                    closing = open
                    val dispatcher = onBackInvokedDispatcher
                    if (open) dispatcher.registerOnBackInvokedCallback(
                        OnBackInvokedDispatcher.PRIORITY_DEFAULT, closeInPage
                    ) else dispatcher.unregisterOnBackInvokedCallback(closeInPage)
                }
            }
        }
    }

    /**
     * Getter that casts on every access; it throws if the application object is not a GlyphApp.
     */
    private val app get() = application as GlyphApp
    private lateinit var web: WebView
    /**
     * Holds the WebView's chooser callback until the picker returns; each callback is answered
     * once, with either the result or null.
     */
    private var picked: ValueCallback<Array<Uri>>? = null  // the page's <input type=file>
    /**
     * True while the page overlay is open and closeInPage is registered with the back dispatcher.
     */
    private var closing = false
    /**
     * While registered, runs the page's glyphBack() in place of the default Back action.
     */
    private val closeInPage = OnBackInvokedCallback { web.evaluateJavascript("glyphBack()", null) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with app.release() in onDestroy.
        app.hold()

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Each Bridge method becomes callable from page script as GlyphApp.name(...).
            addJavascriptInterface(Bridge(), "GlyphApp")
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    // Only pages on the local host stay in the WebView. Every other link is
                    // offered to another app, and returning true blocks the WebView load even when
                    // no app can open it.
                    if (request.url.host == "127.0.0.1") return false
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                    return true
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(
                    view: WebView,
                    callback: ValueCallback<Array<Uri>>,
                    params: FileChooserParams,
                ): Boolean {
                    // A still-pending earlier request is answered with null, which acts as a
                    // cancel, before it is replaced, so the page is never left waiting.
                    picked?.onReceiveValue(null)
                    picked = callback
                    // If no activity can take the picker intent, the callback is dropped and false
                    // tells the WebView the request was not handled.
                    val ok = runCatching { startActivityForResult(params.createIntent(), PICK) }.isSuccess
                    if (!ok) picked = null
                    return ok
                }
            }
        }
        val root = FrameLayout(this).apply {
            // Pads the frame clear of the system bars, whose area paintTheme colours through the
            // parent's background.
            fitsSystemWindows = true
            addView(web)
        }
        // paintTheme reads web's parent, so it can only run after the WebView is inside root.
        setContentView(root)

        // Paint the theme before the page loads.
        paintTheme()

        // Load the locally served page with the pairing token.
        web.loadUrl("http://127.0.0.1:8080/#t=${app.pairing.localToken}")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paintTheme()
        // Lets the page re-read theme() and dark() after a change such as night mode; this method
        // runs only when the activity is not recreated for that change.
        web.evaluateJavascript("glyphTheme()", null)
    }

    /** Colours the WebView, its parent and the system bars for the current theme. */
    private fun paintTheme() {
        // The colour is resolved from resources, so it follows the current night-mode qualifier.
        val ground = getColor(R.color.ground)
        web.setBackgroundColor(ground)
        (web.parent as View).setBackgroundColor(ground)
        // In night mode both light-bar flags are cleared so the bar icons draw light; otherwise
        // both are set so they draw dark. The second argument is a mask that limits the change to
        // these two flags.
        val bars = if (resources.configuration.isNightModeActive) 0 else
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        window.insetsController?.setSystemBarsAppearance(
            bars,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
        )
    }

    override fun onStart() {
        super.onStart()
        // onStart runs on every return to the foreground, so the start request repeats each time
        // while a pairing exists.
        if (app.pairing.count > 0) startForegroundService(Intent(this, LiveService::class.java))
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes get the default handling.
        if (requestCode != PICK) return super.onActivityResult(requestCode, resultCode, data)
        // parseResult returns null for a cancelled pick, which the page sees as no file chosen.
        picked?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        picked = null
    }

    override fun onDestroy() {
        // The WebView is destroyed before the app hold is released.
        web.destroy()
        app.release()
        super.onDestroy()
    }

    private companion object {
        const val GLYPH_APP = "com.taltato.glyph"
        /**
         * Request code that onActivityResult matches for the file chooser.
         */
        const val PICK = 1
    }
}
