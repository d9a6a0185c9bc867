/*
 * Stand-in for Google's code scanner (served only from Google's own repository): the scan options.
 * The stand-in reads every format alike, so the formats are only taken.
 */
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

    private GmsBarcodeScannerOptions() {
    }

    public static class Builder {
        public Builder setBarcodeFormats(int... formats) {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions();
        }
    }
}
