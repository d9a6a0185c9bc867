/*
 * Replacement for the phone maker's library class of the same name, which no registry serves: a
 * GlyphMatrixFrame whose text layers scroll left on a handler, handing each frame to a listener.
 */
package com.taltato.ketchum;

import android.content.Context;
import android.os.Handler;

import java.util.List;

public class GlyphMatrixFrameWithMarquee extends GlyphMatrixFrame {

    public interface OnDataUpdateListener {
        void onDataUpdate(int[] frame);
    }

    private final Handler worker;
    private final int timeStep;
    private final int letterStep;
    private final OnDataUpdateListener listener;
    /** How many cells the text layers have moved left. */
    private int offset = 0;
    /** The leftmost position of the text layers. */
    private int textStart = Integer.MAX_VALUE;
    /** The offset at which the last text layer has left the matrix on the left. */
    private int textEnd = 0;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            listener.onDataUpdate(render());
            offset += letterStep;
            // Once every text layer has wholly left the matrix, the text comes in from the right.
            if (offset >= textEnd) {
                offset = textStart - Common.getDeviceMatrixLength();
            }
            worker.postDelayed(this, timeStep);
        }
    };

    protected GlyphMatrixFrameWithMarquee(Builder builder, Context context, Handler marqueeWorker,
                                          int timeStep, int letterStep,
                                          OnDataUpdateListener listener) {
        super(builder, context);
        this.worker = marqueeWorker;
        this.timeStep = timeStep;
        this.letterStep = letterStep;
        this.listener = listener;
        // The layers don't change once built, so where their text starts and ends is found once.
        measure(mTopObj, mTopArray);
        measure(mMidObj, mMidArray);
        measure(mLowObj, mLowArray);
        if (textStart == Integer.MAX_VALUE) {
            textStart = 0;
        }
        worker.post(tick);
    }

    public void stop() {
        worker.removeCallbacks(tick);
    }

    @Override
    protected int[] renderText(GlyphMatrixObject obj) {
        return GlyphMatrixUtils.convertToGlyphMatrix(GlyphMatrixUtils.getLetterConfigs(
                obj.getText(),
                mContext,
                obj.getTextStyle()
        ), obj.getPositionX() - offset, obj.getPositionY(), false, obj.getBrightness());
    }

    private void measure(GlyphMatrixObject obj, int[] array) {
        if (array != null || obj == null || obj.getText() == null) {
            return;
        }
        List<GlyphMatrixUtils.LetterMatrix> letters =
                GlyphMatrixUtils.getLetterConfigs(obj.getText(), mContext, obj.getTextStyle());
        int length = letters == null ? 0 : GlyphMatrixUtils.getLetterMaxLength(letters, false);
        textStart = Math.min(textStart, obj.getPositionX());
        textEnd = Math.max(textEnd, obj.getPositionX() + length);
    }
}
