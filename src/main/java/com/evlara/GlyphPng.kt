package com.evlara

import kotlin.math.roundToInt

/** Renders a frame to PNG pixels: every LED becomes a sharp square. */
object GlyphPng {
    private const val N = 25
    const val SCALE = 20
    const val SIZE = N * SCALE

    fun pixels(frame: IntArray): IntArray = IntArray(SIZE * SIZE) {
        // Each 20x20 block maps to one LED: pixel 520 gives x = 1, y = 0, LED 1.
        val x = it % SIZE / SCALE
        val y = it / SIZE / SCALE
        val value = frame[y * N + x]
        // Fully transparent off-pixels keep the background out of a design.
        // The 0..4095 LED value is scaled to an 8-bit alpha.
        val alpha = (value * 255f / FrameServer.MAX_LED).roundToInt()
        // Lit LEDs are white with alpha from the level; alpha 0 is fully transparent.
        if (alpha == 0) 0 else (alpha shl 24) or 0xFFFFFF
    }
}
