/*
 * Draws a 25x25 LED matrix on a dark round body and builds frames for it. A frame is 625 levels in
 * 0..4095, indexed row by row. Setting `frame` triggers a redraw, and `burst` starts a one-shot
 * expanding ring that onDraw animates by requesting further frames until it ends. scanFrame and
 * pinFrame in the companion object are pure builders that return new arrays, a rotating beam laid
 * over a base frame and a grid of digits, for callers to assign to `frame`.
 */
package com.evlara

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Live 25x25 matrix with physical-style rounded LEDs.
 */
class MatrixView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /** 625 levels, 0..4095 -> 0..255 grey. */
    var frame: IntArray? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * A single Paint is shared by every shape, and its colour is reset before each draw.
     */
    private val brush = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Start of the burst: a thin ring expands from the centre and fades out over [BURST_MS].
     * Drawn once, not looped.
     */
    private var burstAt = 0L

    fun burst() {
        // Uses the same uptime clock that onDraw compares against.
        burstAt = SystemClock.uptimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val now = SystemClock.uptimeMillis()
        // When animations are turned off in system settings the ring is skipped entirely; -1 means
        // no ring.
        val ring = if (ValueAnimator.areAnimatorsEnabled() && now - burstAt < BURST_MS)
            (now - burstAt).toFloat() / BURST_MS // progress 0..1 while the ring is alive
        else -1f
        // Splitting the shorter side into N+1 cells puts LED centres at 1..25 cells, half a cell
        // clear of each edge. A 520px view gives 20px cells, 16px-wide LEDs and 2.8px corners.
        val cell = minOf(width, height) / (N + 1f)
        val dot = cell * 0.4f
        val radius = cell * 0.14f
        // The dark device: a solid disc at the square's centre, and only LEDs inside it get
        // rendered or lit. Nothing outside the round body ever fades up.
        val centre = minOf(width, height) / 2f
        val bodyRadius = minOf(width, height) / 2f
        brush.color = 0xFF0B0B0C.toInt()
        canvas.drawCircle(centre, centre, bodyRadius, brush)
        val inside = 156
        for (index in 0 until N * N) {
            // dx and dy run from -12 to 12 around the centre LED at index 312.
            val dx = index % N - N / 2
            val dy = index / N - N / 2
            // Only cells with a squared distance of at most 156 are drawn; a corner cell such as
            // dx=dy=12 (288) is skipped.
            if (dx * dx + dy * dy > inside) continue // clipped: not a lit LED
            val cx = (index % N + 1) * cell
            val cy = (index / N + 1) * cell
            // Every LED inside the body gets a dark base square, and the lit square is drawn over
            // it.
            brush.color = 0xFF1F1F22.toInt()
            canvas.drawRoundRect(cx - dot, cy - dot, cx + dot, cy + dot, radius, radius, brush)
            // A null or short frame leaves the LED at level 0.
            val level = frame?.getOrElse(index) { 0 } ?: 0
            // Level 4095 maps to alpha 255, and 2048 to about 127.
            var alpha = level * 255f / FrameServer.MAX_LED
            if (ring >= 0f) {
                // The ring radius grows from 0 to 14 cells. LEDs within 1.6 cells of it glow,
                // scaled by 1-ring; at ring 0.5 an LED 7 cells out reaches 127.5.
                val onRing = kotlin.math.abs(sqrt((dx * dx + dy * dy).toFloat()) - 14f * ring)
                val swell = maxOf(0f, 1f - onRing / 1.6f) * (1f - ring) * 255f
                alpha = maxOf(alpha, swell)
            }
            if (alpha > 0) {
                brush.color = Color.argb(alpha.toInt(), 245, 245, 245)
                canvas.drawRoundRect(cx - dot, cy - dot, cx + dot, cy + dot, radius, radius, brush)
            }
        }
        // Requests another frame while the ring is alive. After BURST_MS no more frames are
        // requested, so the animation stops.
        if (ring >= 0f) postInvalidateOnAnimation()
    }

    companion object {
        private const val N = 25
        private const val BURST_MS = 640L
        private const val SWEEP_MS = 2800L
        private const val BEAM = 740
        private const val TRAIL = 1.3

        /** 5x7 bitmaps of the digits 0..9, one row per entry, most significant bit on the left. */
        private val DIGITS = arrayOf(
            intArrayOf(14, 17, 17, 17, 17, 17, 14),
            intArrayOf(4, 12, 4, 4, 4, 4, 14),
            intArrayOf(14, 17, 1, 2, 4, 8, 31),
            intArrayOf(31, 2, 4, 2, 1, 17, 14),
            intArrayOf(2, 6, 10, 18, 31, 2, 2),
            intArrayOf(31, 16, 30, 1, 1, 17, 14),
            intArrayOf(6, 8, 16, 30, 17, 17, 14),
            intArrayOf(31, 1, 2, 4, 8, 8, 8),
            intArrayOf(14, 17, 17, 14, 17, 17, 14),
            intArrayOf(14, 17, 17, 15, 1, 2, 12),
        )

        /**
         * Overlays a rotating radar beam with a fading trail on the unlit LEDs inside the
         * round body; lit cells of [base] and cells outside the body keep their level.
         */
        fun scanFrame(base: IntArray, ms: Long): IntArray {
            // Beam angle in radians across the SWEEP_MS period; ms 700 gives π/2.
            val beam = ms % SWEEP_MS * 2 * PI / SWEEP_MS
            return IntArray(N * N) { index ->
                val dx = index % N - N / 2
                val dy = index / N - N / 2
                // Only dark cells inside the same round limit as onDraw take the beam. atan2(dx,
                // -dy) measures clockwise from straight up, so a beam of π/2 points right. Cells
                // up to TRAIL radians behind it fade linearly from BEAM: 740 on the beam, 370 at
                // 0.65.
                if (base[index] <= 0 && dx * dx + dy * dy <= 156) {
                    // Angle behind the beam, wrapped into 0..2π.
                    val behind = (beam - atan2(dx.toDouble(), -dy.toDouble()) + 4 * PI) % (2 * PI)
                    (maxOf(0.0, 1 - behind / TRAIL) * BEAM).toInt()
                } else {
                    base[index]
                }
            }
        }

        /** Draws the digits of [pin] at full level, three per row. */
        fun pinFrame(pin: String): IntArray {
            // Every character must be a digit, and there can be at most six, because a seventh
            // digit would write past the 625-cell array.
            val out = IntArray(N * N)
            pin.forEachIndexed { index, digit ->
                val glyph = DIGITS[digit - '0']
                // Three 5-wide digits per row with one-column gaps, at columns 4, 10 and 16; the
                // two rows start at rows 4 and 14.
                val left = index % 3 * 6 + 4
                val top = index / 3 * 10 + 4
                for (row in 0 until 7) {
                    for (col in 0 until 5) {
                        // Shifting by 4-col reads bit 4 for the left column down to bit 0 for the
                        // right.
                        if (((glyph[row] shr (4 - col)) and 1) == 1) {
                            out[(top + row) * N + left + col] = FrameServer.MAX_LED
                        }
                    }
                }
            }
            return out
        }
    }
}
