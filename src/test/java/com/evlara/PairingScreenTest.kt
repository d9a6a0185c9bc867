/*
 * Runs MainActivity and PairingActivity together under Robolectric and checks the pairing screen
 * against the matrix, app.pairing and the frame server. Phone.matrix is touched first so its
 * System.out hook is in place before anything is drawn. The scan button takes its result from the
 * scanner.text system property, cleared after each test, and with none set the scan fails.
 * Animations are scaled to zero so timed UI changes land at once, and tap idles the main looper so
 * each click's effects are visible before the next check.
 */
package com.evlara

import android.animation.ValueAnimator
import android.app.Notification
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.net.ConnectException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PairingScreenTest {
    private lateinit var main: ActivityController<MainActivity>
    private lateinit var screen: ActivityController<PairingActivity>
    private val app get() = RuntimeEnvironment.getApplication() as GlyphApp
    /**
     * 32 lowercase hex characters, the form a phone token takes.
     */
    private val phone = "0123456789abcdef0123456789abcdef"

    @Before
    fun open() {
        // As on a phone with animations off, the code stands still.
        ValueAnimator.setDurationScale(0f)
        Phone.matrix()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = Robolectric.buildActivity(PairingActivity::class.java).setup()
        idle()
    }

    @After
    fun close() {
        // Cleared so one test's scan text can't reach the next.
        System.clearProperty("scanner.text")
        screen.pause().stop().destroy()
        main.destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun <T : View> view(id: Int): T = screen.get().findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun tap(id: Int) = view<View>(id).performClick().also { idle() }

    private fun scan(text: String) {
        System.setProperty("scanner.text", text)
        tap(R.id.scan)
    }

    @Test
    fun screenOpensWithThePinOnTheMatrix() {
        val pin = app.pairing.pin
        // Opening the screen shows the PIN on the matrix and on the preview, reads its digits out
        // with spaces, shows the no-Wi-Fi texts since there is no wlan0, and starts LiveService.
        assertEquals(Phone.picture(MatrixView.pinFrame(pin)), Phone.matrix())
        assertEquals(MatrixView.pinFrame(pin).toList(), view<MatrixView>(R.id.preview).frame!!.toList())
        assertEquals(app.getString(R.string.code_desc, pin.toList().joinToString(" ")), view<View>(R.id.preview).contentDescription)
        assertEquals(app.getString(R.string.pair_title), text(R.id.title))
        assertEquals(app.getString(R.string.no_wifi), text(R.id.address))
        assertEquals(app.getString(R.string.status_no_wifi), text(R.id.status))
        assertEquals(ComponentName(app, LiveService::class.java), shadowOf(app).nextStartedService.component)
    }

    @Test
    fun wrongPinsOverHttpLockOutAndChangeThePin() {
        val first = app.pairing.pin
        // A PIN certain to differ from the current one.
        val wrong = if (first == "000000") "111111" else "000000"
        // Five wrong PINs get 403; the sixth try is locked out with 429, and the PIN is replaced,
        // which the matrix shows after idling.
        repeat(5) { assertEquals(403, Phone.http("POST", "/pair", phone, wrong.toByteArray()).status) }
        assertEquals(429, Phone.http("POST", "/pair", phone, wrong.toByteArray()).status)
        val pin = app.pairing.pin
        assertNotEquals(first, pin)
        idle()
        assertEquals(Phone.picture(MatrixView.pinFrame(pin)), Phone.matrix())
    }

    @Test
    fun scannedCodePairsAndThePreviewFollowsTheDrawing() {
        // A code without the pairing prefix is refused, and a scan with no result reports failure;
        // neither pairs anything.
        scan("https://example.com")
        assertEquals(app.getString(R.string.not_our_qr), ShadowToast.getTextOfLatestToast())
        System.clearProperty("scanner.text")
        tap(R.id.scan)
        assertEquals(app.getString(R.string.scanner_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(0, app.pairing.count)

        // Pairing by scan shows the paired view; saving with nothing drawn yet only shows a toast.
        scan(Pairing.QR_PREFIX + phone)
        assertEquals(1, app.pairing.count)
        assertEquals(View.VISIBLE, view<View>(R.id.paired).visibility)
        tap(R.id.save)
        assertEquals(app.getString(R.string.no_drawing), ShadowToast.getTextOfLatestToast())

        Phone.http("POST", "/frame", phone, ByteArray(625) { 255.toByte() })
        idle()
        // The frame the phone sent becomes app.frame, the same array the preview holds, with 255
        // shown as 4095.
        assertSame(app.frame, view<MatrixView>(R.id.preview).frame)
        assertEquals(4095, app.frame!![0])
    }

    @Test
    fun revokingTakesTwoTapsWithinThreeSeconds() {
        scan(Pairing.QR_PREFIX + phone)
        // The first tap arms the button as "confirm" for three seconds; once that lapses, a tap
        // only arms it again, so the phone stays paired.
        tap(R.id.unpair)
        assertEquals(app.getString(R.string.confirm), view<Button>(R.id.unpair).text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(app.getString(R.string.unpair), view<Button>(R.id.unpair).text)
        tap(R.id.unpair)
        assertEquals(1, app.pairing.count)

        tap(R.id.unpair)
        assertEquals(0, app.pairing.count)
        // The matrix is free for another phone, which pairs with the PIN.
        val other = "f".repeat(32)
        // With no phone paired, another token pairs by PIN, GET /pair answers 1 for it, and its
        // frames reach the matrix and preview.
        assertEquals(200, Phone.http("POST", "/pair", other, app.pairing.pin.toByteArray()).status)
        assertEquals("1", Phone.http("GET", "/pair", other).text)
        Phone.http("POST", "/frame", other, ByteArray(625).also { it[100] = 255.toByte() })
        idle()
        assertEquals(Phone.picture(IntArray(625) { if (it == 100) 4095 else 0 }), Phone.matrix())
        assertSame(app.frame, view<MatrixView>(R.id.preview).frame)
        assertEquals(app.getString(R.string.paired_title), text(R.id.title))
    }

    @Test
    fun aPhoneLeavingWhileTheScreenIsAwayShowsNoPinUntilItReturns() {
        scan(Pairing.QR_PREFIX + phone)
        val drawing = IntArray(625) { if (it == 100) 4095 else 0 }
        Phone.http("POST", "/frame", phone, ByteArray(625).also { it[100] = 255.toByte() })
        // While the screen is paused, a phone leaving keeps its drawing on the matrix; the PIN
        // returns only when the screen resumes.
        screen.pause()
        Phone.http("POST", "/unpair", phone)
        idle()
        assertEquals(Phone.picture(drawing), Phone.matrix())
        screen.resume()
        idle()
        assertEquals(Phone.picture(MatrixView.pinFrame(app.pairing.pin)), Phone.matrix())
    }

    @Test
    fun liveServiceServesEveryInterfaceUntilStopped() {
        val service = Robolectric.buildService(LiveService::class.java).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.live_title), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(200, Phone.http("GET", "/", host = "127.0.0.2").status)
        assertEquals("", Phone.http("GET", "/ip").text)

        tap(R.id.stop)
        assertEquals(ComponentName(app, LiveService::class.java), shadowOf(app).nextStoppedService.component)
        assertTrue(screen.get().isFinishing)
        service.destroy()
        assertTrue(runCatching { Phone.http("GET", "/", host = "127.0.0.2") }.exceptionOrNull() is ConnectException)
        assertEquals(200, Phone.http("GET", "/").status)
    }
}
