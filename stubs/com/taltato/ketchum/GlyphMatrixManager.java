/*
 * Stand-in for the phone's glyph matrix service, a device that no registry serves. It connects at
 * once, as the phone's service would, and stands in for the LEDs by printing each new picture on
 * standard output: 25 rows, one character a LED, by level ('.' off, then '-', '+', '*', '#').
 */
package com.taltato.ketchum;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class GlyphMatrixManager {

    public interface Callback {
        void onServiceConnected(ComponentName name);

        void onServiceDisconnected(ComponentName name);
    }

    private static final String LEVELS = "-+*#";
    private static GlyphMatrixManager instance;

    private final Context context;
    /** The picture last shown, so a re-sent frame is not printed again. */
    private String shown = "";

    private GlyphMatrixManager(Context context) {
        this.context = context;
    }

    public static synchronized GlyphMatrixManager getInstance(Context context) {
        if (instance == null) {
            instance = new GlyphMatrixManager(context);
        }
        return instance;
    }

    public void init(Callback callback) {
        ComponentName service = new ComponentName(context.getPackageName(), "GlyphMatrixService");
        new Handler(Looper.getMainLooper()).post(() -> callback.onServiceConnected(service));
    }

    public void register(String device) {
    }

    public void setGlyphMatrixTimeout(boolean timeout) {
    }

    public synchronized void setAppMatrixFrame(int[] frame) {
        int side = Common.getDeviceMatrixLength();
        StringBuilder picture = new StringBuilder();
        for (int i = 0; i < side * side; i++) {
            int level = i < frame.length ? Math.max(0, Math.min(4095, frame[i])) : 0;
            picture.append(level == 0 ? '.' : LEVELS.charAt((level - 1) * LEVELS.length() / 4095));
            if (i % side == side - 1) {
                picture.append('\n');
            }
        }
        String now = picture.toString();
        if (!now.equals(shown)) {
            shown = now;
            System.out.println(shown);
        }
    }

    /** The LEDs go dark. */
    public void closeAppMatrix() {
        setAppMatrixFrame(new int[0]);
    }

    public void unInit() {
    }
}
