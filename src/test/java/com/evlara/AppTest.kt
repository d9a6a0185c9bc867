package com.evlara

import android.app.LocaleManager
import android.app.UiModeManager
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private lateinit var main: ActivityController<MainActivity>
    private val app get() = RuntimeEnvironment.getApplication() as GlyphApp
    /**
     * The app's own token; the page and these tests use it, and the server accepts it as a paired
     * client.
     */
    private val token get() = app.pairing.localToken
    /**
     * Relies on the layout shape: the content view's first child is a ViewGroup whose first child
     * is the WebView, so changing MainActivity's view tree breaks every bridge call.
     */
    private val web get() =
        (main.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as WebView

    @Before
    fun start() {
        // Touching Phone first runs its init, which tees System.out, so the matrix printing done
        // while the activity starts is already captured.
        Phone.matrix()
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    @After
    fun stop() = main.destroy().let { }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Calls the page's bridge as the page's script would. */
    private fun bridge(name: String, vararg args: Any): Any? {
        // Reflection takes the first public method with that name, so overloads on the bridge
        // would make the choice depend on method order; Int arguments arrive boxed and are unboxed
        // by invoke.
        val bridge = shadowOf(web).getJavascriptInterface("GlyphApp")
        return bridge.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(bridge, *args)
    }

    /**
     * A 625-byte frame, one byte per cell at row * 25 + column, with the listed cells at 255; for
     * example 312 is row 12, column 12, the centre.
     */
    private fun frame(vararg lit: Int) = ByteArray(625).also { cells -> lit.forEach { cells[it] = 255.toByte() } }

    @Test
    fun startServesThePageAndRegistersTheBridge() {
        assertEquals("http://127.0.0.1:8080/#t=$token", shadowOf(web).lastLoadedUrl)
        val page = app.assets.open("index.html").readBytes()
        for (path in listOf("/", "/index.html")) {
            val answer = Phone.http("GET", path)
            assertEquals(200, answer.status)
            assertArrayEquals(page, answer.body)
        }
        assertNotNull(shadowOf(web).getJavascriptInterface("GlyphApp"))
    }

    @Test
    fun drawnFrameIsShownOnTheMatrixAndFollowed() {
        // The first frame posted in a test gets version 1, returned as text; a byte of 255 shows
        // as level 4095.
        assertEquals("1", Phone.http("POST", "/frame", token, frame(0, 312)).text)
        idle()
        assertEquals(Phone.picture(IntArray(625) { if (it == 0 || it == 312) 4095 else 0 }), Phone.matrix())

        // Another page waiting for a frame newer than version 1 gets the next one.
        var followed: Phone.Answer? = null
        // The long poll blocks until a version above 1 exists; the 300 ms sleep lets it start
        // waiting before the POST, and the 5 s join keeps a stuck server from hanging the test.
        val waiting = thread { followed = Phone.http("GET", "/frame/next?v=1", token) }
        Thread.sleep(300)
        Phone.http("POST", "/frame", token, frame(7))
        waiting.join(5000)
        // The reply is an 8-byte big-endian version, ByteBuffer's default order, followed by the
        // 625 cells.
        val body = ByteBuffer.wrap(followed!!.body)
        assertEquals(2L, body.long)
        assertArrayEquals(frame(7), ByteArray(625).also { body.get(it) })
    }

    @Test
    fun examplesAreSeededOnceAndDesignsListNewestFirst() {
        // Six seeded example records, each Designs.RECORD bytes; the first record's leading long
        // is the newest id, 6.
        val seeded = Phone.http("GET", "/designs", token).body
        assertEquals(6 * Designs.RECORD, seeded.size)
        assertEquals(6L, ByteBuffer.wrap(seeded).long)

        val id = Phone.http("POST", "/designs", token, frame(1)).text
        assertEquals(id.toLong(), ByteBuffer.wrap(Phone.http("GET", "/designs", token).body).long)

        // Delete takes comma-separated ids, here the new design and all six examples, which
        // empties the list.
        assertEquals(200, Phone.http("POST", "/designs/delete", token, "$id,1,2,3,4,5,6".toByteArray()).status)
        assertEquals(0, Phone.http("GET", "/designs", token).body.size)
        // The next start seeds again; the deleted examples stay deleted.
        Designs(File(app.filesDir, "designs")).seed(app.assets.open("examples.bin").readBytes())
        assertEquals(0, Phone.http("GET", "/designs", token).body.size)
    }

    @Test
    fun pageSettingsReachTheApp() {
        // "pink" is not taken, so the theme stays "dark", which sets the app's night mode on.
        bridge("setTheme", "dark")
        bridge("setTheme", "pink")
        assertEquals("dark", bridge("theme"))
        assertEquals(UiModeManager.MODE_NIGHT_YES, shadowOf(app.getSystemService(UiModeManager::class.java)).applicationNightMode)

        assertEquals("en", bridge("lang"))
        bridge("setLang", "es")
        assertEquals("es", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())

        // A level of 50 halves every lit cell, so 255 becomes 4095 / 2 = 2047.
        bridge("setMatrixLevel", 50)
        assertEquals(50, bridge("matrixLevel"))
        Phone.http("POST", "/frame", token, frame(3))
        idle()
        assertEquals(Phone.picture(IntArray(625) { if (it == 3) 4095 / 2 else 0 }), Phone.matrix())

        assertEquals("1.0", bridge("version"))
        assertEquals(false, bridge("linked"))
    }

    @Test
    fun backClosesThePageOverlay() {
        // The manifest opts in (android:enableOnBackInvokedCallback); the apk that aapt makes for
        // Robolectric can't carry it, so the flag is set as that attribute sets it on a phone.
        app.applicationInfo.setEnableOnBackInvokedCallback(true)
        // Opening the overlay puts a page callback on top of the back stack; invoking it asks the
        // page to close by running glyphBack(), and closing the overlay takes that callback off
        // the top.
        val back = main.get().window.decorView.viewRootImpl.onBackInvokedDispatcher
        bridge("overlay", true)
        val closeInPage = back.topCallback
        closeInPage.onBackInvoked()
        assertEquals("glyphBack()", shadowOf(web).lastEvaluatedJavascript)
        bridge("overlay", false)
        assertNotSame(closeInPage, back.topCallback)
    }

    @Test
    fun savedImageFollowsTheLevels() {
        val resolver = shadowOf(app.contentResolver)
        val png = ByteArrayOutputStream()
        // The save writes its PNG to the images row with id 1; its bytes are captured here.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png)

        // Levels are 0..255 as a comma-separated string: cell 26 (row 1, column 1) full and cell
        // 27 (row 1, column 2) at 51.
        bridge("save", IntArray(625) { if (it == 26) 255 else if (it == 27) 51 else 0 }.joinToString(","))
        idle()

        // Unlit areas stay transparent, pixel (30, 30) lies in cell 26 as opaque white, and pixel
        // (50, 30) lies in cell 27 with the level 51 kept as its alpha.
        val image = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        assertEquals(GlyphPng.SIZE, image.width)
        assertEquals(0, image.getPixel(0, 0))
        assertEquals(0xFFFFFFFF.toInt(), image.getPixel(30, 30))
        assertEquals(51, image.getPixel(50, 30) ushr 24)
        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
    }
}
