package com.evlara

import android.app.Application
import android.app.UiModeManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.widget.Toast
import com.taltato.ketchum.Glyph
import com.taltato.ketchum.GlyphMatrixManager
import java.io.File

/**
 * Owns everything that outlives any one screen: the glyph matrix, the frame
 * server, and the saved pairings. While the matrix is held, the shown frame
 * is re-sent on a beat; everything is released when no one holds it.
 */
class GlyphApp : Application() {

    private var matrix: GlyphMatrixManager? = null
    private val main = Handler(Looper.getMainLooper())
    private var ready = false

    /** Number of current holders. Zero means: stop. */
    private var users = 0

    /** The current frame; every change is reported to [onFrame]. */
    var frame: IntArray? = null
        set(value) { field = value; onFrame?.invoke() }

    var onFrame: (() -> Unit)? = null

    /** A live overlay replaces the frame without disturbing it. */
    var overlay: IntArray? = null
        set(value) {
            field = value
            // With neither overlay nor frame, a blank 625-value frame is sent.
            send(value ?: frame ?: IntArray(FrameServer.FRAME_SIZE))
        }

    /** The devices allowed to drive the matrix, backed by prefs. */
    val pairing: Pairing by lazy {
        val prefs = getSharedPreferences("pairing", MODE_PRIVATE)
        // The local token is created once, on first use, and stored for later runs.
        val local = prefs.getString("local", null) ?: Pairing.newToken()
            .also { prefs.edit().putString("local", it).apply() }
        Pairing(
            saved = prefs.getStringSet("tokens", null) ?: emptySet(),
            localToken = local,
            save = {
                prefs.edit().putStringSet("tokens", it).apply()
                if (it.isEmpty() && !pairingOpen) stopService(Intent(this, LiveService::class.java))
            },
        )
    }

    /**
     * True while a pairing code is showing: the live service is then kept
     * even without any paired device.
     */
    @Volatile var pairingOpen = false
        set(value) {
            field = value
            // With no code showing and nothing paired, the service is not needed.
            if (!value && pairing.count == 0) stopService(Intent(this, LiveService::class.java))
        }

    private val settings by lazy { getSharedPreferences("settings", MODE_PRIVATE) }

    /** Follow the system by default, or pin the app to light or dark. */
    fun setTheme(value: String) {
        settings.edit().putString("theme", value).apply()
        val mode = when (value) {
            "light" -> UiModeManager.MODE_NIGHT_NO
            "dark" -> UiModeManager.MODE_NIGHT_YES
            else -> UiModeManager.MODE_NIGHT_AUTO
        }
        getSystemService(UiModeManager::class.java).setApplicationNightMode(mode)
    }

    val themeName: String get() = settings.getString("theme", null) ?: "system"

    /** The matrix brightness in percent, applied to every frame sent. */
    var matrixLevel: Int
        get() = settings.getInt("matrixLevel", 100)
        set(value) {
            // Stored values are kept within 0..100.
            settings.edit().putInt("matrixLevel", value.coerceIn(0, 100)).apply()
            send(overlay ?: frame ?: IntArray(FrameServer.FRAME_SIZE))
        }

    private val server by lazy {
        // The page and the example designs ship as assets.
        val html = assets.open("index.html").use { it.readBytes() }
        val designs = Designs(File(filesDir, "designs")).also {
            it.seed(assets.open("examples.bin").use { bytes -> bytes.readBytes() })
        }
        FrameServer(
            8080,
            html,
            pairing,
            designs,
            { LiveService.address() },
            { main.post { show(it) } },
        )
    }

    /**
     * Counted: the first holder starts the matrix; the first holder, or one
     * asking for wifi, starts the server.
     */
    fun hold(wifi: Boolean = false) {
        // Post-increment: only the holder that moves the count from zero to one starts the matrix.
        if (users++ == 0) startMatrix()
        // A later holder asking for wifi restarts the server with wifi on; other later holders
        // leave it as it is.
        if (users == 1 || wifi) server.start(wifi)
    }

    fun release(wifi: Boolean = false) {
        users--
        if (users > 0) {
            // Holders remain, so a holder leaving with wifi only switches the server back to
            // non-wifi.
            if (wifi) server.start(false)
            return
        }
        // Order matters: the beat stops before the matrix goes, and ready is cleared before
        // overlay, so the setter's send returns early instead of touching a released manager.
        main.removeCallbacks(keepShowing)
        server.stop()
        matrix?.let {
            // A failing close must not skip unInit.
            runCatching { it.closeAppMatrix() }
            it.unInit()
        }
        matrix = null
        ready = false
        overlay = null
    }

    private fun startMatrix() {
        GlyphMatrixManager.getInstance(applicationContext)?.let { manager ->
            matrix = manager
            manager.init(object : GlyphMatrixManager.Callback {
                override fun onServiceConnected(name: ComponentName) {
                    manager.register(Glyph.DEVICE_23112)
                    // Keep the matrix from timing out while it is held.
                    runCatching { manager.setGlyphMatrixTimeout(false) }
                    // Set before push so a frame chosen while connecting is sent once the service
                    // is up.
                    ready = true
                    push()
                }

                override fun onServiceDisconnected(name: ComponentName) { ready = false }
            })
        }
        // The beat is scheduled even if no manager was returned; send then does nothing.
        main.postDelayed(keepShowing, KEEP_SHOWING_MS)
    }

    private fun show(value: IntArray) {
        frame = value
        push()
    }

    /** Re-sends whatever is displayed: the overlay, else the frame. */
    private fun push() { (overlay ?: frame)?.let(::send) }

    private fun send(value: IntArray) {
        // Frames before connection are dropped; onServiceConnected pushes the current one.
        if (!ready) return
        val level = matrixLevel
        runCatching {
            matrix?.let { manager ->
                val pixels = if (level == 100) value else {
                    // Scale each LED by the brightness level.
                    IntArray(value.size) { value[it] * level / 100 }
                }
                manager.setAppMatrixFrame(pixels)
            }
        }
    }

    /**
     * Export a frame as a PNG: every LED becomes a sharp square, with
     * transparent off-pixels so it drops cleanly into a design.
     */
    fun saveImage(frame: IntArray) {
        val dim = GlyphPng.SIZE
        val bitmap = Bitmap.createBitmap(
            GlyphPng.pixels(frame), dim, dim, Bitmap.Config.ARGB_8888,
        )
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "glyph-${dim}px-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Glyph Designer")
        }
        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        // A null stream makes !! throw, which counts as a failed save.
        val saved = uri != null && runCatching {
            contentResolver.openOutputStream(uri)!!.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrDefault(false)
        // Removes the empty entry left by a failed write.
        if (!saved && uri != null) contentResolver.delete(uri, null, null)
        val message = getString(if (saved) R.string.image_saved else R.string.image_failed)
        Handler(Looper.getMainLooper()).post { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /** Re-sends the shown frame every few seconds while the matrix is held. */
    private val keepShowing = object : Runnable {
        // Reschedules itself; only release removes it.
        override fun run() { push(); main.postDelayed(this, KEEP_SHOWING_MS) }
    }

    private companion object {
        const val KEEP_SHOWING_MS = 3000L
    }
}
