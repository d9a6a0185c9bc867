/*
 * Stand-in for Google's code scanner (served only from Google's own repository): the barcode that
 * a scan returns, with what the app reads of it.
 */
package com.google.mlkit.vision.barcode.common;

public class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }

    public String getRawValue() {
        return rawValue;
    }
}
