/*
 * Stand-in for the phone maker's device names, which no registry serves: only the device that
 * GlyphApp registers.
 */
package com.taltato.ketchum;

public final class Glyph {
    public static final String DEVICE_23112 = "23112";

    private Glyph() {
    }
}
