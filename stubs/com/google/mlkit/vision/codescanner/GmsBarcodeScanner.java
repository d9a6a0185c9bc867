/*
 * Stand-in for Google's code scanner (served only from Google's own repository), a camera service.
 * What the camera reads is given as the system property scanner.text; with it unset there is no
 * camera and the scan fails.
 */
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {

    public Task<Barcode> startScan() {
        String text = System.getProperty("scanner.text");
        if (text == null) {
            return Task.failed(new IllegalStateException("No camera"));
        }
        return Task.succeeded(new Barcode(text));
    }
}
