/*
 * Runs the tablet's pairing screen and keeps it in step with the pairing state, the live service
 * and the incoming drawing. onCreate registers callbacks on the app, the pairing and the live
 * service, and onDestroy clears them again. While the activity is resumed, pairing is open with a
 * fresh pin. refresh() rebuilds every label, the pulsing dot and the preview from the pairing
 * count and the live service's host and address. Before any phone is paired, a sweep loop draws
 * the pin on the preview and on the app overlay; after that, the preview mirrors the latest
 * drawing.
 */
package com.evlara

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * The pairing screen: shows the pairing code on the glyph grid until a phone has paired, and the
 * live drawing after that.
 */
class PairingActivity : Activity() {

    private val app get() = application as GlyphApp
    private val pairing get() = app.pairing

    private lateinit var preview: MatrixView
    private lateinit var beat: ObjectAnimator
    private lateinit var unpair: Button

    /**
     * -1 means no refresh has run yet, so the first refresh never bursts. For example, after a
     * refresh with 0 phones it holds 0; when a phone is added, count 1 > 0 triggers the burst.
     */
    private var shownCount = -1
    /**
     * True from the first unpair tap until the second tap, the 3-second timeout, or a pause.
     */
    private var confirming = false

    /**
     * Posted by arm(true) and cancelled by every arm call, so only the latest arming can time out.
     */
    private val disarm = Runnable { arm(false) }

    /** A scan line swept across the pin code on the preview and the glyph overlay. */
    private val sweep = object : Runnable {
        // The pin frame is rebuilt on every tick, so a pin replaced after a lockout shows on the
        // next tick. With animators disabled, the static code is drawn once and the loop is not
        // reposted.
        override fun run() {
            val base = MatrixView.pinFrame(pairing.pin)
            val animate = ValueAnimator.areAnimatorsEnabled()
            val frame = if (animate) MatrixView.scanFrame(base, SystemClock.uptimeMillis()) else base
            preview.frame = frame
            app.overlay = frame
            if (animate) preview.postDelayed(this, SWEEP_TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pairing)

        // Keep the screen on while pairing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The foreground service started below shows a notification.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }

        // Cleared in onDestroy only when the activity is really finishing.
        app.pairingOpen = true
        startForegroundService(Intent(this, LiveService::class.java))

        preview = findViewById(R.id.preview)
        unpair = findViewById(R.id.unpair)

        beat = ObjectAnimator.ofFloat(findViewById(R.id.dot), View.ALPHA, 1f, 0.25f).apply {
            duration = 900
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }

        // Before anyone has paired, incoming drawings are ignored, so the preview keeps showing
        // the pin code.
        app.onFrame = {
            if (pairing.count > 0) preview.frame = app.frame
        }

        findViewById<View>(R.id.save).setOnClickListener {
            val frame = app.frame
            if (frame != null) app.saveImage(frame) else toast(getString(R.string.no_drawing))
        }

        findViewById<View>(R.id.back).setOnClickListener { finish() }
        findViewById<View>(R.id.scan).setOnClickListener { scan() }

        // Needs two taps to revoke every phone; the first tap only arms the button.
        unpair.setOnClickListener {
            if (confirming) {
                arm(false)
                pairing.revokeAll()
            } else {
                arm(true)
            }
        }

        findViewById<View>(R.id.stop).setOnClickListener {
            stopService(Intent(this, LiveService::class.java))
            finishAffinity()
        }

        // The pairing may fire onChange from another thread, so the redraw is posted to the UI
        // thread.
        pairing.onChange = { runOnUiThread { refresh() } }
        LiveService.onHost = { refresh() }
    }

    override fun onResume() {
        super.onResume()
        // Each resume opens pairing with a new pin, and refresh then draws it.
        pairing.open()
        refresh()
    }

    /**
     * Closing makes tryPin answer CLOSED while the screen is hidden. The pin is also taken off the
     * overlay and the confirm state is dropped.
     */
    override fun onPause() {
        pairing.close()
        beat.cancel()
        preview.removeCallbacks(sweep)
        app.overlay = null
        arm(false)
        super.onPause()
    }

    override fun onDestroy() {
        pairing.onChange = null
        LiveService.onHost = null
        app.onFrame = null
        // Only a real finish closes pairing, not a configuration change.
        if (isFinishing) app.pairingOpen = false
        super.onDestroy()
    }

    /**
     * Safe to call repeatedly, because the pulse and the sweep are both cancelled or guarded
     * before they are restarted.
     */
    fun refresh() {
        val count = pairing.count
        val paired = count > 0
        val host = LiveService.host
        val ip = LiveService.address()
        // When a host name is known, it is shown with port 8080; otherwise the bare address is
        // used. The address being empty means no Wi-Fi, and that case wins in both texts below.
        val via = host?.let { "$it:8080" } ?: ip

        findViewById<View>(R.id.scan).visibility = if (paired) View.GONE else View.VISIBLE
        findViewById<View>(R.id.paired).visibility = if (paired) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.title).setText(if (paired) R.string.paired_title else R.string.pair_title)
        findViewById<TextView>(R.id.address).text = when {
            ip.isEmpty() -> getString(R.string.no_wifi)
            paired -> getString(R.string.paired_hint, "http://$via")
            host == null -> getString(R.string.pair_hint, "http://$ip")
            else -> getString(R.string.pair_hint_ip, "http://$via", "http://$ip")
        }
        findViewById<TextView>(R.id.caption).setText(if (paired) R.string.caption_live else R.string.caption_code)

        findViewById<TextView>(R.id.status).setText(
            when {
                ip.isEmpty() -> R.string.status_no_wifi
                paired -> R.string.status_paired
                else -> R.string.status_waiting
            },
        )

        val dot = findViewById<View>(R.id.dot)
        dot.backgroundTintList = if (paired) null else ColorStateList.valueOf(getColor(R.color.ink_3))
        // The dot pulses only while waiting on Wi-Fi with the screen in front (pairing is open just
        // then), and the isStarted check keeps repeated refreshes from restarting the pulse.
        if (!paired && ip.isNotEmpty() && pairing.isOpen) {
            if (!beat.isStarted) beat.start()
        } else {
            beat.cancel()
            dot.alpha = 1f
        }

        // The code is only shown before anyone has paired; after that the preview shows the drawing.
        preview.removeCallbacks(sweep)
        // Clearing the overlay here stops the glyphs from still showing a pin once a phone owns
        // the tablet.
        if (paired) {
            app.overlay = null
            preview.frame = app.frame
        } else if (pairing.isOpen) {
            // A refresh from the background leaves the code off until onResume.
            sweep.run()
        }
        preview.contentDescription =
            if (paired) {
                getString(R.string.preview_desc)
            } else {
                // The digits are spaced apart, presumably so a screen reader speaks them one by
                // one.
                getString(R.string.code_desc, pairing.pin.toCharArray().joinToString(" "))
            }

        // Bursts only when the count grows, not when phones are removed or revoked.
        if (count > shownCount && shownCount >= 0) preview.burst()
        shownCount = count
    }

    /**
     * Sets the button's text, colour and background for the armed or normal state, and restarts
     * the 3-second disarm timer when arming.
     */
    private fun arm(on: Boolean) {
        confirming = on
        unpair.removeCallbacks(disarm)
        if (on) unpair.postDelayed(disarm, 3_000)
        unpair.setText(if (on) R.string.confirm else R.string.unpair)
        unpair.setTextColor(getColor(if (on) R.color.rec else R.color.ink))
        unpair.setBackgroundResource(if (on) R.drawable.pill_rec else R.drawable.pill)
    }

    /**
     * scanned() returns false when the code lacks the prefix, is not a 32-character hex token, or
     * another phone already owns the tablet. All three cases show the same toast.
     */
    private fun scan() {
        GmsBarcodeScanning
            .getClient(
                this,
                GmsBarcodeScannerOptions
                    .Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build(),
            ).startScan()
            .addOnSuccessListener { barcode ->
                if (!pairing.scanned(barcode.rawValue.orEmpty())) {
                    toast(getString(R.string.not_our_qr))
                }
                // Nothing to do on success: onChange redraws the screen.
            }.addOnFailureListener { toast(getString(R.string.scanner_failed)) }
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private companion object {
        const val SWEEP_TICK_MS = 40L
    }
}
