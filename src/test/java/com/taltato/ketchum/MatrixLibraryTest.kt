/*
 * Checks the matrix library in this package under Robolectric with native graphics. Frames are 625
 * levels, index row * 25 + column, with 4095 fully lit. GlyphMatrixFrame stacks top and low layers
 * and renders them to one array, GlyphMatrixUtils turns bitmaps, text and progress values into
 * such arrays, and the manager sends a frame to the matrix, whose printed picture Phone.matrix
 * reads back. The marquee test drives a Handler on the main looper and counts the frames delivered
 * to its callback.
 */
package com.taltato.ketchum

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.evlara.Phone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MatrixLibraryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val on = 4095

    /**
     * A frame holding only one text object on the top layer, rendered to levels.
     */
    private fun text(value: String, style: String? = null) = GlyphMatrixFrame.Builder()
        .addTop(GlyphMatrixObject.Builder().setText(value).setTextStyle(style).build())
        .build(context).render()

    private fun lit(frame: IntArray) = frame.indices.filter { frame[it] != 0 }

    @Test
    fun readmeExampleShowsTextOverAProgressBar() {
        // Touching Phone before the manager prints installs the System.out hook.
        Phone.matrix()
        val time = GlyphMatrixObject.Builder().setText("12:30").setPosition(2, 4).build()
        val frame = GlyphMatrixFrame.Builder()
            .addTop(time)
            .addLow(GlyphMatrixUtils.generateMatrixProgress(25, 3, 40, true, GlyphMatrixUtils.ARROW_3x2))
            .build(context)
            .render()
        GlyphMatrixManager.getInstance(context).setAppMatrixFrame(frame)

        val shown = Phone.matrix()
        // The colon comes from its letter resource: column 2 + 10, rows 4 + 2 and 4 + 4.
        assertEquals('#', shown[6][12])
        assertEquals('.', shown[7][12])
        assertEquals('#', shown[8][12])
        // Row 12 is the middle of the 3-row bar; 40% of the 23 inner cells truncates to 9, lit
        // after the dark cell 0.
        assertEquals("." + "#".repeat(9), shown[12].substring(0, 10))
    }

    @Test
    fun textStylesAndUnknownCharacters() {
        // The plain '1' leaves its top row empty; the tall one, from letter_1_tall, uses it.
        assertEquals(0, text("1")[2])
        assertEquals(on, text("1", "tall")[2])
        // An unknown character is dropped and leaves no gap.
        assertArrayEquals(text("12"), text("1§2"))
    }

    @Test
    fun upperLayersCoverOnlyWhereLit() {
        val top = IntArray(625).also { it[0] = 100 }
        val low = IntArray(625).also { it[0] = 200; it[1] = 300 }
        val frame = GlyphMatrixFrame.Builder().addTop(top).addLow(low).build(context).render()
        // Cell 0 takes the top's 100; cell 1, dark on top, shows the low layer's 300.
        assertEquals(100, frame[0])
        assertEquals(300, frame[1])
    }

    @Test
    fun bitmapConvertsWithScaleShiftAndReverse() {
        val bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            for (x in 10..11) for (y in 10..11) setPixel(x, y, Color.WHITE)
        }
        val plain = GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 100, 0, 255, 0, 0, false, false)
        // The 2x2 white square at 10..11 lands on 10 * 25 + 10 = 260, 261, 285 and 286.
        assertEquals(listOf(260, 261, 285, 286), lit(plain))
        // Shifted 2 right and 1 up.
        assertEquals(listOf(237, 238, 262, 263), lit(GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 100, 0, 255, 2, -1, false, false)))
        // Half size: the square lands at 5, 5.
        val half = GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 50, 0, 255, 0, 0, false, false)
        // At 50% scale, cell (5, 5) is lit and the full-size position 260 is dark.
        assertTrue(half[5 * 25 + 5] > 0 && half[260] == 0)
        // Reversed: opaque black lights up and white goes dark; half opacity halves the light.
        val reversed = GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 100, 0, 255, 0, 0, true, false)
        assertEquals(0, reversed[260])
        assertEquals(on, reversed[0])
        // A value of 128 in that argument scales the lit level to 4095 * 128 / 255 = 2055.
        assertEquals(on * 128 / 255, GlyphMatrixUtils.convertToGlyphMatrix(bitmap, 100, 0, 128, 0, 0, false, false)[260])
    }

    @Test
    fun marqueeScrollsLeftAndStartsOver() {
        val frames = mutableListOf<IntArray>()
        // One frame on the first idle and one every 100 ms, each 2 cells further left.
        val marquee = GlyphMatrixFrame.Builder()
            .addTop(GlyphMatrixObject.Builder().setText("ab").build())
            .buildWithMarquee(context, Handler(Looper.getMainLooper()), 100, 2, frames::add)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(2, frames.size)
        // Frame 1 is frame 0 shifted 2 columns left, with what sat in columns 0 and 1 gone.
        assertEquals(lit(frames[0]).filter { it % 25 >= 2 }.map { it - 2 }, lit(frames[1]))

        // "ab" is 9 cells wide: after 10 cells it has left, and it comes in again from the right.
        looper.idleFor(Duration.ofMillis(400))
        // Five steps of 2 move "ab" 10 cells, past its 9-cell width, so frame 5 is blank.
        assertEquals(listOf<Int>(), lit(frames[5]))
        looper.idleFor(Duration.ofMillis(200))
        // Frame 6 brings the text back in at columns 23 and 24.
        assertEquals(listOf(23, 24), lit(frames[6]).map { it % 25 }.distinct().sorted())
        marquee.stop()
        looper.idleFor(Duration.ofMillis(500))
        // Stopping halts delivery at 8 frames.
        assertEquals(8, frames.size)
    }

    @Test
    fun progressBar() {
        fun bar(percent: Int, arrow: Array<IntArray>? = null) =
            GlyphMatrixUtils.generateMatrixProgress(25, 3, percent, true, arrow)
        val middle = 12 * 25
        // Empty: a checkerboard over cells 1..23, the ends kept dark.
        assertEquals(listOf(0, on, 0), bar(0).slice(middle + 1..middle + 3))
        assertEquals(0, bar(0)[middle])
        // Full: cells 1..23 lit on the three rows.
        assertEquals(69, lit(bar(100)).size)
        // Half: 11 cells lit, then the checkerboard.
        assertEquals(List(11) { on }, bar(50).slice(middle + 1..middle + 11))
        assertEquals(listOf(on, 0), bar(50).slice(middle + 12..middle + 13))
        // The arrow sits two rows above the bar, over its last lit cell.
        val arrow = bar(50, GlyphMatrixUtils.ARROW_3x2)
        // The bar's rows are 11 to 13, so the arrow takes rows 8 and 9: columns 10 and 12 above,
        // 11 below, over the last lit cell 11.
        assertEquals(listOf(8 * 25 + 10, 8 * 25 + 12, 9 * 25 + 11), lit(arrow).filter { it < 10 * 25 })
    }

    @Test
    fun dilationAndErosion() {
        val dot = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLACK)
            setPixel(2, 2, Color.WHITE)
        }
        // Dilation grows the single dot to its 3x3 neighbourhood, and erosion shrinks that back to
        // the centre.
        val grown = GlyphMatrixUtils.dilation(dot)
        assertEquals(Color.WHITE, grown.getPixel(1, 1))
        assertEquals(Color.BLACK, grown.getPixel(0, 0))
        val shrunk = GlyphMatrixUtils.erosion(grown)
        assertEquals(Color.WHITE, shrunk.getPixel(2, 2))
        assertEquals(Color.BLACK, shrunk.getPixel(1, 1))
    }

    @Test
    fun grayscaleTakesEachChannelsWeight() {
        // Green's byte sits in the same place whether the pixels are stored RGBA or BGRA.
        val green = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        // Green weighs 587/1000: 149 of 255, and 149 * 16 on the matrix.
        assertArrayEquals(intArrayOf(149 * 16), GlyphMatrixUtils.toGrayscaleArray(green, 0))
        val gray = GlyphMatrixUtils.toGrayscaleBitmap(green, 0).getPixel(0, 0)
        // RGB_565 keeps 5 or 6 bits a channel.
        assertEquals(149f, Color.red(gray).toFloat(), 4f)
        assertEquals(149f, Color.blue(gray).toFloat(), 4f)
    }

    @Test
    fun textBitmapIsASquareWindowOnTheText() {
        // The last argument moves the window along the text without changing its size.
        val start = GlyphMatrixUtils.createBitmapWithText("88888", 12f, 0)
        val end = GlyphMatrixUtils.createBitmapWithText("88888", 12f, 10_000)
        assertEquals(start.width, start.height)
        assertEquals(start.width, end.width)
        val pixels = IntArray(start.width * start.height).also { start.getPixels(it, 0, start.width, 0, 0, start.width, start.height) }
        assertTrue(pixels.any { Color.red(it) > 128 })
    }
}
