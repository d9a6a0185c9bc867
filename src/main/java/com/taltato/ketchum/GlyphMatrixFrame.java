/*
 * Builds one square glyph matrix image from up to three stacked layers: top, middle and low. Each
 * layer comes either as a ready-made int array or as an object that gets rendered into one. The
 * Builder collects the layer sources, and the constructor copies those references into the frame.
 * render turns every layer into a flat array sized from the device matrix length squared, then
 * merges the layers so that upper ones cover lower ones. Text objects are converted through letter
 * configs that need the stored Context, while image objects go through image conversion.
 */
package com.taltato.ketchum;

import android.content.Context;
import android.os.Handler;

public class GlyphMatrixFrame {

    protected GlyphMatrixObject mTopObj = null;
    protected GlyphMatrixObject mMidObj = null;
    protected GlyphMatrixObject mLowObj = null;

    protected int[] mTopArray = null;
    protected int[] mMidArray = null;
    protected int[] mLowArray = null;

    /**
     * Only renderText reads this, so a frame whose layers are all arrays or images can be built
     * with any context value.
     */
    protected Context mContext = null;

    protected GlyphMatrixFrame(Builder builder, Context context) {
        mTopObj = builder.topObj;
        mMidObj = builder.midObj;
        mLowObj = builder.lowObj;
        mTopArray = builder.topArray;
        mMidArray = builder.midArray;
        mLowArray = builder.lowArray;
        mContext = context;
    }

    /**
     * For each layer, a supplied array takes precedence over an object, and an object with null
     * text is treated as an image rather than text. A layer with neither stays an all-zero array
     * of length squared, so it never covers anything in the merge. Supplied arrays are kept by
     * reference, so later changes to them show up in later renders.
     */
    public int[] render() {
        int length = Common.getDeviceMatrixLength();
        int[] topArray = new int[length * length];
        int[] midArray = new int[length * length];
        int[] lowArray = new int[length * length];

        if (mTopArray != null) {
            topArray = mTopArray;
        } else if (mTopObj != null && mTopObj.getText() == null) {
            topArray = GlyphMatrixUtils.convertToGlyphMatrix(
                    mTopObj.getImageSource(),
                    mTopObj.getScale(),
                    mTopObj.getOrientation(),
                    mTopObj.getBrightness(),
                    mTopObj.getPositionX(),
                    mTopObj.getPositionY(),
                    mTopObj.getReverse(),
                    false
            );
        } else if (mTopObj != null) {
            topArray = renderText(mTopObj);
        }

        if (mMidArray != null) {
            midArray = mMidArray;
        } else if (mMidObj != null && mMidObj.getText() == null) {
            midArray = GlyphMatrixUtils.convertToGlyphMatrix(
                    mMidObj.getImageSource(),
                    mMidObj.getScale(),
                    mMidObj.getOrientation(),
                    mMidObj.getBrightness(),
                    mMidObj.getPositionX(),
                    mMidObj.getPositionY(),
                    mMidObj.getReverse(),
                    false
            );
        } else if (mMidObj != null) {
            midArray = renderText(mMidObj);
        }

        if (mLowArray != null) {
            lowArray = mLowArray;
        } else if (mLowObj != null && mLowObj.getText() == null) {
            lowArray = GlyphMatrixUtils.convertToGlyphMatrix(
                    mLowObj.getImageSource(),
                    mLowObj.getScale(),
                    mLowObj.getOrientation(),
                    mLowObj.getBrightness(),
                    mLowObj.getPositionX(),
                    mLowObj.getPositionY(),
                    mLowObj.getReverse(),
                    false
            );
        } else if (mLowObj != null) {
            lowArray = renderText(mLowObj);
        }

        return combineArrays(topArray, midArray, lowArray);
    }

    // Per pixel, the first non-zero layer from top to low wins.
    private int[] combineArrays(int[] top, int[] mid, int[] low) {
        // A supplied array or converted result whose size differs from the other layers makes
        // render throw here. For example, on a matrix 13 wide, every layer must hold 169 entries.
        if (top.length != mid.length || mid.length != low.length) {
            throw new IllegalArgumentException("All arrays length must be equal");
        }

        int length = top.length;
        int[] result = new int[length];

        // Zero counts as unlit, so a zero in an upper layer never hides a lit pixel below it. For
        // example, top 0, mid 5 and low 9 give 5, and three zeros give 0.
        for (int i = 0; i < length; i++) {
            if (top[i] != 0) {
                result[i] = top[i];
            } else if (mid[i] != 0) {
                result[i] = mid[i];
            } else {
                result[i] = low[i];
            }
        }

        return result;
    }

    /**
     * Letter configs are built from the text, the context and the style, then placed at the
     * object's position with its brightness. Scale, orientation and reverse are not used on this
     * path.
     */
    protected int[] renderText(GlyphMatrixObject obj) {
        return GlyphMatrixUtils.convertToGlyphMatrix(GlyphMatrixUtils.getLetterConfigs(
                obj.getText(),
                mContext,
                obj.getTextStyle()
        ), obj.getPositionX(), obj.getPositionY(), false, obj.getBrightness());
    }

    /**
     * Each add call replaces the earlier value for that layer, so the last call wins. An array and
     * an object can both be set for one layer, and render then uses the array.
     */
    public static class Builder {
        private GlyphMatrixObject topObj = null;
        private GlyphMatrixObject midObj = null;
        private GlyphMatrixObject lowObj = null;

        private int[] topArray = null;
        private int[] midArray = null;
        private int[] lowArray = null;

        public Builder addTop(GlyphMatrixObject glyphMatrixObject) {
            topObj = glyphMatrixObject;
            return this;
        }

        public Builder addTop(int[] array) {
            topArray = array;
            return this;
        }

        public Builder addMid(GlyphMatrixObject glyphMatrixObject) {
            midObj = glyphMatrixObject;
            return this;
        }

        public Builder addMid(int[] array) {
            midArray = array;
            return this;
        }

        public Builder addLow(GlyphMatrixObject glyphMatrixObject) {
            lowObj = glyphMatrixObject;
            return this;
        }

        public Builder addLow(int[] array) {
            lowArray = array;
            return this;
        }

        public GlyphMatrixFrame build(Context context) {
            return new GlyphMatrixFrame(this, context);
        }

        /**
         * Hands this builder's layers, together with the handler, both step values and the
         * listener, to the marquee frame's constructor.
         */
        public GlyphMatrixFrameWithMarquee buildWithMarquee(Context context, Handler marqueeWorker, int timeStep, int letterStep, GlyphMatrixFrameWithMarquee.OnDataUpdateListener listener) {
            return new GlyphMatrixFrameWithMarquee(this, context, marqueeWorker, timeStep, letterStep, listener);
        }
    }
}
