/*
 * Replacement for the phone maker's library class of the same name, which no registry serves:
 * only the matrix side that the library and the app use.
 */
package com.taltato.ketchum;

public final class Common {
    private Common() {
    }

    /** This device's matrix is 25 LEDs a side, 625 in all. */
    public static int getDeviceMatrixLength() {
        return 25;
    }
}
