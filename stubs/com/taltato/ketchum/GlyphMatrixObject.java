/*
 * Replacement for the phone maker's library class of the same name, which no registry serves:
 * one layer of a GlyphMatrixFrame, an image or a text, with what GlyphMatrixFrame reads of it.
 */
package com.taltato.ketchum;

import android.graphics.Bitmap;

public class GlyphMatrixObject {

    private final Bitmap imageSource;
    private final String text;
    private final String textStyle;
    private final int scale;
    private final int orientation;
    private final int brightness;
    private final int positionX;
    private final int positionY;
    private final boolean reverse;

    private GlyphMatrixObject(Builder builder) {
        imageSource = builder.imageSource;
        text = builder.text;
        textStyle = builder.textStyle;
        scale = builder.scale;
        orientation = builder.orientation;
        brightness = builder.brightness;
        positionX = builder.positionX;
        positionY = builder.positionY;
        reverse = builder.reverse;
    }

    public Bitmap getImageSource() {
        return imageSource;
    }

    public String getText() {
        return text;
    }

    public String getTextStyle() {
        return textStyle;
    }

    /** In percent; 100 keeps the size. */
    public int getScale() {
        return scale;
    }

    /** In degrees. */
    public int getOrientation() {
        return orientation;
    }

    /** 0..255. */
    public int getBrightness() {
        return brightness;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    public boolean getReverse() {
        return reverse;
    }

    public static class Builder {
        private Bitmap imageSource = null;
        private String text = null;
        private String textStyle = null;
        private int scale = 100;
        private int orientation = 0;
        private int brightness = 255;
        private int positionX = 0;
        private int positionY = 0;
        private boolean reverse = false;

        public Builder setImageSource(Bitmap bitmap) {
            imageSource = bitmap;
            return this;
        }

        public Builder setText(String value) {
            text = value;
            return this;
        }

        public Builder setTextStyle(String style) {
            textStyle = style;
            return this;
        }

        public Builder setScale(int percent) {
            scale = percent;
            return this;
        }

        public Builder setOrientation(int degrees) {
            orientation = degrees;
            return this;
        }

        public Builder setBrightness(int value) {
            brightness = value;
            return this;
        }

        public Builder setPosition(int x, int y) {
            positionX = x;
            positionY = y;
            return this;
        }

        public Builder setReverse(boolean value) {
            reverse = value;
            return this;
        }

        public GlyphMatrixObject build() {
            return new GlyphMatrixObject(this);
        }
    }
}
