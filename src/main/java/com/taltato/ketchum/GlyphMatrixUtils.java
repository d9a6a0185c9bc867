/*
 * Turns bitmaps, text and progress values into flat brightness arrays for a square light matrix
 * whose side comes from Common.getDeviceMatrixLength(), stored row by row as y * side + x, with
 * 4095 as full brightness. Text takes one of two routes. getLetterConfigs turns characters into
 * dot patterns from string resources or the built-in table, and convertToGlyphMatrix stamps those
 * patterns in a row or column. Otherwise createBitmapWithText, createBitmapWithTextByPng or
 * drawableToBitmap produce a Bitmap, which the bitmap overload of convertToGlyphMatrix scales,
 * rotates, samples and shifts. generateMatrixProgress draws a bar clipped to the inscribed circle
 * with an optional arrow mask, and the grayscale, dilation and erosion helpers prepare bitmaps. No
 * method here reassigns the static fields.
 */
package com.taltato.ketchum;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Range;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @noinspection unused
 */
public class GlyphMatrixUtils {

    private static final String TAG = "GlyphMatrixUtils";

    /**
     * One dark column (or row, when vertical) between letters; both convertToGlyphMatrix and
     * getLetterMaxLength add it, so a measured length matches where letters actually land.
     */
    private static final int LETTER_SPACING = 1;

    /**
     * Scales a 0..255 channel value to matrix levels: 255 * 16 = 4080, just under MAX_BRIGHTNESS.
     */
    private static final int BRIGHTNESS_MULTIPLIER = 16;

    /**
     * Largest brightness value written to a light; the 0..255 inputs are mapped onto 0..4095.
     */
    private static final int MAX_BRIGHTNESS = 4095;

    private static final int ON = MAX_BRIGHTNESS;

    private static final int OFF = 0;

    /**
     * Built once when the class loads and used only by createBitmapWithText to draw text.
     */
    private static Typeface mNdot = Typeface.create("NDot55All", Typeface.NORMAL);

    /**
     * letter resource names can not contain special symbols, so these map to readable words
     */
    private static Map<Character, String> sSpectialLetters = new HashMap<Character, String>() {
        {
            // Maps a character to the word used in its resource name, so ':' is looked up as
            // "letter_colon" in getLetterConfigs.
            put('°', "deg");
            put(':', "colon");
            put('!', "exclamation");
            put('.', "dot");
            put('-', "dash");
            put('_', "underscore");
            put('%', "percent");
            put(' ', "space");
            put('+', "plus");
        }
    };

    /**
     * draw your text by trading dots(Unit Light),like PacMan.
     * '1' : light on
     * '0' : light off
     */
    private static Map<Character, String> sLettersMap = new HashMap<Character, String>() {
        {
            // Each pattern lists rows top to bottom, separated by commas, with '1' for a lit dot.
            // LetterMatrix takes the width from the first row only and the height from the row
            // count, so 'a' is 4 wide and 6 high, with an empty top row.
            put('a', "0000,0110,1001,1111,1001,1001");
            put('b', "0000,1110,1001,1110,1001,1110");
            put('c', "0000,0111,1000,1000,1000,0111");
            put('d', "0000,1110,1001,1001,1001,1110");
            put('e', "0000,0111,1000,1110,1000,0111");
            put('f', "0000,1111,1000,1110,1000,1000");
            put('g', "0000,0111,1000,1011,1001,0111");
            put('h', "0000,1001,1001,1111,1001,1001");
            put('i', "000,111,010,010,010,111");
            put('j', "0000,0011,0001,0001,1001,0110");
            put('k', "0000,1001,1010,1100,1010,1001");
            put('l', "0000,1000,1000,1000,1000,0111");
            put('m', "0000,01010,10101,10101,10101,10101");
            put('n', "0000,10001,11001,10101,10011,10001");
            put('o', "0000,0110,1001,1001,1001,0110");
            put('p', "0000,1110,1001,1110,1000,1000");
            put('q', "0000,0110,1001,1001,1010,0101");
            put('r', "0000,1110,1001,1110,1010,1001");
            put('s', "0000,0111,1000,0110,0001,1110");
            put('t', "000,111,010,010,010,010");
            put('u', "0000,1001,1001,1001,1001,0110");
            put('v', "0000,101,101,101,101,010");
            put('w', "00000,10001,10101,10101,10101,01010");
            put('x', "0000,1001,1001,0110,1001,1001");
            put('y', "0000,1001,1001,0111,0001,0110");
            put('z', "0000,1111,0001,0110,1000,1111");
            put('0', "0000,0110,1001,1001,1001,0110");
            put('1', "0000,0010,0110,1010,0010,0010");
            put('2', "0000,1110,0001,0110,1000,1111");
            put('3', "0000,1110,0001,0111,0001,1110");
            put('4', "0000,1001,1001,0111,0001,0001");
            put('5', "0000,1111,1000,1110,0001,1110");
            put('6', "0000,0110,1000,1110,1001,0110");
            put('7', "0000,1110,0001,0001,0001,0001");
            put('8', "0000,0110,1001,0110,1001,0110");
            put('9', "0000,1110,1001,1111,0001,1110");
        }
    };

    /**
     * convert a bitmap to light matrix
     *
     * @param bitmap     square bitmap that need to be converted
     * @param scale      zooming factor in percent, must be larger than 0 (100 means no scaling, 50 means zoom out half, value over 100 means zooming in)
     * @param orientation  rotation angle in degrees, 0 keeps the original orientation
     * @param opacity    range from 0 to 255
     * @param locationX horizontal shift of the result on the matrix
     * @param locationY vertical shift of the result on the matrix
     * @param reverse    invert the brightness of opaque pixels; normally set to false
     * @param isText     true to turn every light either fully on or fully off
     * @return one-dimension array of light matrix
     */
    public static int[] convertToGlyphMatrix(Bitmap bitmap, int scale, int orientation,
                                             int opacity, int locationX,
                                             int locationY, boolean reverse, boolean isText) {
        // The sampling below maps both axes through one output size, so a non-square source is
        // rejected instead of being stretched.
        int outputWidth = bitmap.getWidth();
        int outputHeight = bitmap.getHeight();

        if (outputWidth != outputHeight) {
            throw new IllegalArgumentException("Image need to be square");
        }

        // Caps opacity at 255; a negative value is not raised here, but the gray < 0 check below
        // turns the resulting products into 0.
        if (opacity > 255) {
            opacity = 255;
        }

        // Percent to factor, e.g. 50 becomes 0.5. The check comes after the division, so any scale
        // of 0 or below throws.
        float scaleRate = (float) scale / 100;

        if (scaleRate <= 0) {
            throw new IllegalArgumentException("Scale should larger than 0");
        }

        int scaledWidth = (int) (outputWidth * scaleRate);
        int scaledHeight = (int) (outputHeight * scaleRate);

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleRate, scaleRate);

        // First, resize the bitmap
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, outputWidth, outputHeight, scaleMatrix, true);

        // Then, if there's a rotation angle, create a new bitmap with the rotated image
        if (orientation != 0) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Calculate the size of the rotated image
            double angleRadian = Math.toRadians(orientation);
            // The absolute values give the axis-aligned bounding box of the rotated image for any
            // angle. A 50x50 bitmap at 45 degrees has cos = sin ≈ 0.7071, so 50*0.7071 + 50*0.7071
            // ≈ 70.71, which ceil turns into 71.
            double cos = Math.abs(Math.cos(angleRadian));
            double sin = Math.abs(Math.sin(angleRadian));
            int newWidth = (int) Math.ceil(bitmapWidth * cos + bitmapHeight * sin);
            int newHeight = (int) Math.ceil(bitmapWidth * sin + bitmapHeight * cos);

            // The canvas stays square by taking the larger side, which keeps the later sampling's
            // square assumption.
            int letterSize = Math.max(newWidth, newHeight);

            // Create a new bitmap with the exact size for the rotated image
            Bitmap letterBitmap = Bitmap.createBitmap(letterSize, letterSize,
                    bitmap.getConfig());
            Canvas canvas = new Canvas(letterBitmap);

            // Get background color from the original bitmap's top-left pixel
            int bgColor = bitmap.getPixel(0, 0);
            canvas.drawColor(bgColor);

            // Create rotation matrix
            Matrix finalMatrix = new Matrix();
            // Moves the image centre to the origin, rotates about it, then moves it to the canvas
            // centre. Without the first translate the rotation would pivot on the top-left corner
            // and push the image off the canvas.
            finalMatrix.postTranslate(-bitmapWidth / 2f, -bitmapHeight / 2f);
            finalMatrix.postRotate(orientation);
            finalMatrix.postTranslate(letterSize / 2f, letterSize / 2f);

            // Draw the rotated image
            canvas.drawBitmap(bitmap, finalMatrix, null);

            // Use the rotated bitmap for further processing
            bitmap = letterBitmap;
        }

        // Dimensions of the transformed bitmap
        int currentWidth = bitmap.getWidth();
        int currentHeight = bitmap.getHeight();

        // One sample is taken per light, so the output has side * side entries whatever the source
        // size.
        int outputSize = Common.getDeviceMatrixLength();
        int[] glyphArray = new int[outputSize * outputSize];

        for (int y = 0; y < outputSize; y++) {
            for (int x = 0; x < outputSize; x++) {
                int width, height;

                // When the transformed bitmap is at least the original size (scale 100 or more, or
                // a rotation that grew it), only a centred window the size of the original is
                // sampled, which crops a zoomed image around its middle. A 100px source at scale
                // 200 becomes 200px, so the offset is 50 and samples fall in 50..149.
                if (currentWidth >= outputWidth) {
                    // Sample the centered area of the original size
                    int xOffset = (currentWidth - outputWidth) / 2;
                    int yOffset = (currentHeight - outputHeight) / 2;
                    // Spreads the side's indices evenly over 0..outputWidth-1, so both edges are
                    // sampled. With a side of 25 and a width of 100, x = 12 gives round(12 * 99 /
                    // 24) = round(49.5) = 50, before the offset is added.
                    width = Math.round(((float) x * (outputWidth - 1)) /
                            (outputSize - 1)) + xOffset;
                    height = Math.round(((float) y * (outputHeight - 1)) /
                            (outputSize - 1)) + yOffset;
                } else {
                    // The smaller bitmap is still sampled across the original's coordinate range
                    // from its top-left corner, so the image sits shrunk in the upper-left area
                    // and the rest is left dark.
                    width = Math.round(((float) x * (outputWidth - 1)) /
                            (outputSize - 1));
                    height = Math.round(((float) y * (outputHeight - 1)) /
                            (outputSize - 1));
                }

                int pixel;
                try {
                    // getPixel throws for coordinates outside the bitmap, and the light then keeps
                    // the array's default 0. For a 100px source at scale 50 (50px) and a side of
                    // 25, x = 12 maps to 50, which is out of range, so columns 12..24 stay dark.
                    pixel = bitmap.getPixel(width, height);
                } catch (Exception e) {
                    continue;
                }
                int alpha = Color.alpha(pixel);
                int r = Color.red(pixel);
                int g = Color.green(pixel);
                int b = Color.blue(pixel);

                // Plain channel average, then rescaled to matrix levels. A mid grey of 128 becomes
                // 128 * 4095 / 255 = 2055; at opacity 128 that is 2055 * 128 / 255 = 1031. Alpha
                // plays no part here.
                int gray = (r + g + b) / 3;
                gray = (gray * MAX_BRIGHTNESS / 255);

                if (opacity > 255) {
                    opacity = 255;
                }
                gray = (gray * opacity / 255);

                // Keeps the value in 0..MAX_BRIGHTNESS even when opacity was negative.
                if (gray < 0) {
                    gray = 0;
                }
                if (gray > MAX_BRIGHTNESS) {
                    gray = MAX_BRIGHTNESS;
                }

                // With reverse set, near-transparent pixels (alpha below 10) keep their gray value
                // and all other pixels are inverted. Opaque black (gray 0) becomes 4095.
                if (reverse) {
                    if (alpha < 10) {
                        glyphArray[y * outputSize + x] = gray;
                    } else {
                        glyphArray[y * outputSize + x] = MAX_BRIGHTNESS - gray;
                    }
                } else {
                    glyphArray[y * outputSize + x] = gray;
                }

                // Text mode thresholds at a quarter of full range: 1031 from the example above
                // becomes 4095, and 1000 becomes 0.
                if (isText) {
                    if (glyphArray[y * outputSize + x] >= 1024) {
                        glyphArray[y * outputSize + x] = MAX_BRIGHTNESS;
                    } else {
                        glyphArray[y * outputSize + x] = 0;
                    }
                }
            }
        }

        // Applied last, so the offset moves the finished image in whole lights, and lights pushed
        // past an edge are dropped.
        return shiftArray(glyphArray, locationX, locationY);
    }

    /**
     * Same as the six-argument form with no range limit.
     */
    public static int[] convertToGlyphMatrix(List<LetterMatrix> assemblyLetters, int locationX,
                                             int locationY, boolean vertical, int opacity) {
        return convertToGlyphMatrix(assemblyLetters, locationX, locationY, vertical, opacity, null);
    }

    /**
     * @param assemblyLetters modeled letters
     * @param locationX       x position of the first letter on the matrix
     * @param locationY       y position of the first letter on the matrix
     * @param vertical        true for up->down direction, false left->right
     * @param opacity         range from 0 to 255
     * @param range           limit range, for animation usage.  If you don`t have any idea, keep it as null, and everything will be fine.
     * @return one-dimension array of light matrix
     */
    public static int[] convertToGlyphMatrix(List<LetterMatrix> assemblyLetters, int locationX,
                                             int locationY, boolean vertical, int opacity, Range range) {
        // Letters go into a fresh zeroed array, each placed after the previous letter's width or
        // height plus LETTER_SPACING. Two 4-wide letters at locationX 0 occupy columns 0..3 and
        // 5..8.
        int length = Common.getDeviceMatrixLength();
        int[] glyphArray = new int[length * length];
        int initX = locationX;
        int initY = locationY;
        for (LetterMatrix letterMatrix : assemblyLetters) {
            // fillIn writes only lit dots, so unlit cells keep whatever an earlier letter wrote
            // there, and letters that overlap through a negative location simply overwrite.
            letterMatrix.fillIn(glyphArray, initX, initY, length, length, vertical, opacity, range);
            if (!vertical) {
                initX += letterMatrix.width + LETTER_SPACING;
            } else {
                initY += letterMatrix.height + LETTER_SPACING;
            }
        }
        return glyphArray;
    }

    /**
     * Total extent along the writing direction, adding spacing only between letters: widths 4 and
     * 3 give 4 + 1 + 3 = 8. An empty list gives 0.
     */
    public static int getLetterMaxLength(List<LetterMatrix> assemblyLetters, boolean vertical) {
        int maxLength = 0;
        for (int i = 0; i < assemblyLetters.size(); i++) {
            if (i != 0) {
                maxLength += LETTER_SPACING;
            }
            if (!vertical) {
                maxLength += assemblyLetters.get(i).width;
            } else {
                maxLength += assemblyLetters.get(i).height;
            }

        }
        return maxLength;
    }

    /**
     * Returns null for null or empty text. Otherwise each character becomes a LetterMatrix, looked
     * up first as the string resource "letter_<name>_<style>", then as "letter_<name>", then in
     * sLettersMap by its lowercase form. A character found nowhere is skipped, so the list can be
     * shorter than the text, or empty.
     */
    public static List<LetterMatrix> getLetterConfigs(String text, Context context,
                                                      String textStyle) {
        if (text == null || text.isEmpty()) {
            return null;
        }

        List<GlyphMatrixUtils.LetterMatrix> matrices = new ArrayList<>();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String resourceName;
            // Special characters use their mapped word, e.g. ':' with style "big" is looked up as
            // "letter_colon_big". Uppercase letters share the lowercase resources.
            if (sSpectialLetters.containsKey(c)) {
                resourceName = "letter_" + sSpectialLetters.get(c);
            } else {
                resourceName = "letter_" + Character.toLowerCase(c);
            }
            int resourceId = 0;
            if (textStyle != null && !textStyle.isEmpty()) {
                resourceId = context.getResources().getIdentifier(
                        resourceName + "_" + textStyle,
                        "string",
                        context.getPackageName()
                );
            }
            // getIdentifier returns 0 when no such resource exists, which is the signal to fall
            // back to the unstyled name.
            if (resourceId == 0) {
                resourceId = context.getResources().getIdentifier(
                        resourceName,
                        "string",
                        context.getPackageName()
                );
            }

            String config;
            if (resourceId != 0) {
                config = context.getString(resourceId);
            } else {
                // sLettersMap holds only letters and digits, so a special character such as a
                // space is dropped when it has no resource. No gap is left for it beyond the usual
                // spacing.
                config = sLettersMap.get(Character.toLowerCase(c));
                if (config == null) {
                    continue;
                }
            }

            LetterMatrix matrix = new GlyphMatrixUtils.LetterMatrix(config);
            matrices.add(matrix);
        }

        return matrices;
    }

    /**
     * Moves every value by offsetX columns and offsetY rows into a new zeroed array. Here x holds
     * the row (i / length) and y holds the column (i % length), so the row gets offsetY and the
     * column gets offsetX. With a side of 25, i = 30 is row 1, column 5; offsetX 2 and offsetY -1
     * send it to row 0, column 7, index 7. Values moved outside the matrix are dropped.
     */
    private static int[] shiftArray(int[] array, int offsetX, int offsetY) {
        int length = Common.getDeviceMatrixLength();

        // Only a full side * side array is accepted, the same size convertToGlyphMatrix builds.
        if (array == null || array.length != length * length) {
            throw new IllegalArgumentException("陣列長度必須為 width * height");
        }
        int[] newArray = new int[length * length];

        for (int i = 0; i < array.length; i++) {

            int x = i / length;
            int y = i % length;

            int newX = x + offsetY;  // offsetY 移動到 x 方向
            int newY = y + offsetX;  // offsetX 移動到 y 方向

            if (newX >= 0 && newX < length && newY >= 0 && newY < length) {
                int newIndex = newX * length + newY;
                newArray[newIndex] = array[i];
            }
        }

        return newArray;
    }

    /**
     * Lays drawable resources named "letter_<lowercase char>" side by side and fits the result
     * into a side * side bitmap. The special-character map is not used here, so a character
     * without such a drawable, or one that fails to decode, is skipped. Returns null when the text
     * is empty or no letter resolves.
     */
    public static Bitmap createBitmapWithTextByPng(String text, Context context) {

        if (text == null || text.isEmpty()) {
            return null;
        }

        // 取出每個字母的 Bitmap
        List<Bitmap> letterBitmaps = new ArrayList<>();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            // 這邊假設 drawable 名稱 = letter_a, letter_b ...
            String resourceName = "letter_" + Character.toLowerCase(c);
            int resourceId = context.getResources().getIdentifier(
                    resourceName,
                    "drawable",
                    context.getPackageName()
            );

            if (resourceId != 0) {
                Bitmap letterBitmap = BitmapFactory.decodeResource(context.getResources(),
                        resourceId);
                if (letterBitmap != null) {
                    letterBitmaps.add(letterBitmap);
                }
            }
        }

        if (letterBitmaps.isEmpty()) {
            return null;
        }

        // 預設每個字母間距 spacing
        int spacing = 1;
        int totalWidth = 0;
        int maxHeight = 0;

        // 計算總寬度與最大高度
        for (Bitmap bmp : letterBitmaps) {
            totalWidth += bmp.getWidth();
            maxHeight = Math.max(maxHeight, bmp.getHeight());
        }

        // 加上間距
        totalWidth += spacing * (letterBitmaps.size() - 1);
        totalWidth = Math.max(totalWidth, maxHeight);

        // 建立新的 bitmap，高度為最高字母的高度
        Bitmap resultBitmap = Bitmap.createBitmap(totalWidth, maxHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawColor(Color.TRANSPARENT);

        // 畫上去
        int xOffset = 0;
        for (Bitmap bmp : letterBitmaps) {
            // 如果字母高度低於 maxHeight，y = (maxHeight - bmp.height) / 2
            int yOffset = (maxHeight - bmp.getHeight()) / 2;
            canvas.drawBitmap(bmp, xOffset, yOffset, null);
            xOffset += bmp.getWidth() + spacing;
        }

        // 縮放並置中到矩陣大小
        int targetSize = Common.getDeviceMatrixLength();
        return resizeAndCenterBitmap(resultBitmap, targetSize);
    }

    /**
     * Scales uniformly so the longer side equals size, then centres the image on a transparent
     * size x size canvas. A 17x7 image into 25 uses min(25/17, 25/7) ≈ 1.47, which gives 25 x 10.3
     * and a top offset of (25 - 10.3) / 2 ≈ 7.35.
     */
    private static Bitmap resizeAndCenterBitmap(Bitmap original, float size) {
        int width = original.getWidth();
        int height = original.getHeight();

        // 計算縮放比例，讓圖縮放到最大邊剛好為 size
        float scale = Math.min(size / width, size / height);

        // 新的寬高
        float scaledWidth = width * scale;
        float scaledHeight = height * scale;

        // 平移到正中間
        float dx = (size - scaledWidth) / 2f;
        float dy = (size - scaledHeight) / 2f;

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);

        // 產生最終 size x size 的 bitmap
        Bitmap output = Bitmap.createBitmap((int) size, (int) size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(original, matrix, new Paint(Paint.ANTI_ALIAS_FLAG));
        return output;
    }

    /**
     * Draws the text in white on black with mNdot and returns a square cut of side textHeight +
     * 10, starting startX pixels from the left. For text 100 wide and 20 high, the canvas is
     * 110x30 and the cut is 30x30.
     */
    public static Bitmap createBitmapWithText(String text, float textSize, int startX) {
        // 設定文字畫筆
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);  // 設定文字顏色為白色
        textPaint.setAntiAlias(true);  // 抗鋸齒
        textPaint.setTextSize(textSize);  // 設定文字大小
        textPaint.setTypeface(mNdot);  // 設定自定義字型 NDot55All

        // 獲取字體的度量信息，用來正確計算文字大小
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        // 計算文字的寬度和高度
        float textWidth = textPaint.measureText(text);
        float textHeight = fontMetrics.bottom - fontMetrics.top;  // fontMetrics.bottom - fontMetrics.top 給出完整的文字高度

        // 設定一個初始的 Bitmap 尺寸，確保它至少能容納文字並加上一些 padding
        int padding = 5;  // 給一些 padding
        int originBitmapWidth = (int) (textWidth + padding * 2);
        int originBitmapHeight = (int) (textHeight + padding * 2);
        // Widening to at least the height keeps the square cut inside the canvas for short text.
        if (originBitmapHeight > originBitmapWidth) {
            originBitmapWidth = originBitmapHeight;
        }

        // 創建一個新的 Bitmap 來繪製文字
        Bitmap bitmap = Bitmap.createBitmap(originBitmapWidth, originBitmapHeight,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        // 確保文字能夠完全顯示並充滿整個 bitmap
        // 使用 fontMetrics.top 調整文字的 y 坐標，確保文字能完全顯示
        float xPosition = padding;  // 水平方向從 padding 開始
        // fontMetrics.top is negative, so subtracting it puts the font's highest extent exactly
        // padding pixels below the top edge.
        float yPosition = padding - fontMetrics.top;  // 使用 fontMetrics.top 來正確設置文字的起始高度

        // 繪製文字
        canvas.drawText(text, xPosition, yPosition, textPaint);

        // 確保裁剪出的 Bitmap 是 originBitmapHeight x originBitmapHeight 的正方形
        int squareSize = (int) (textHeight + padding * 2);

        // 開始裁剪 Bitmap，從 startX 裁切出 originBitmapHeight x originBitmapHeight 的正方形
        if (startX < 0) {
            startX = 0;  // 確保 startX 不小於 0
        } else if (startX + squareSize > bitmap.getWidth()) {
            startX = bitmap.getWidth() - squareSize;  // 確保裁剪範圍不會超出 Bitmap邊界
        }

        // 從 (startX, 0) 開始裁切，裁剪為 originBitmapHeight x originBitmapHeight
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, startX, 0, squareSize, squareSize);

        return croppedBitmap;  // 返回裁剪後的 Bitmap
    }

    /**
     * A BitmapDrawable returns the bitmap it holds. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();

        // A drawable with no intrinsic size (for example a plain colour) reports -1; the size is
        // raised to 1x1 because createBitmap rejects dimensions of 0 or less.
        if (width <= 0) {
            width = 1;
        }
        if (height <= 0) {
            height = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * 膨脹操作（灰階版本）
     * 將白色區域（較亮的像素）擴大
     *
     * @param src 來源 Bitmap
     *
     * @return 處理後的 Bitmap
     */
    public static Bitmap dilation(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        int[] pixels = new int[width * height];
        int[] newPixels = new int[width * height];

        src.getPixels(pixels, 0, width, 0, 0, width, height);

        // 定義 3x3 矩陣，尋找鄰域最大值
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int maxGray = 0;

                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        int nx = x + i;
                        int ny = y + j;

                        if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                            int pixel = pixels[ny * width + nx];
                            int gray = Color.red(pixel); // 灰階圖像 R=G=B
                            if (gray > maxGray) {
                                maxGray = gray;
                            }
                        }
                    }
                }

                newPixels[y * width + x] = Color.argb(255, maxGray, maxGray, maxGray);
            }
        }

        result.setPixels(newPixels, 0, width, 0, 0, width, height);
        return result;
    }


    /**
     * 侵蝕操作（灰階版本）
     * 將黑色區域（較暗的像素）擴大，相當於將白色區域縮小
     *
     * @param src 來源 Bitmap
     *
     * @return 處理後的 Bitmap
     */
    public static Bitmap erosion(Bitmap src) {
        int width = src.getWidth();
        int height = src.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, src.getConfig());
        int[] pixels = new int[width * height];
        int[] newPixels = new int[width * height];

        src.getPixels(pixels, 0, width, 0, 0, width, height);

        // 定義 3x3 矩陣，尋找鄰域最小值
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int minGray = 255;

                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        int nx = x + i;
                        int ny = y + j;

                        if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                            int pixel = pixels[ny * width + nx];
                            int gray = Color.red(pixel); // 灰階圖像 R=G=B
                            if (gray < minGray) {
                                minGray = gray;
                            }
                        }
                    }
                }

                newPixels[y * width + x] = Color.argb(255, minGray, minGray, minGray);
            }
        }

        result.setPixels(newPixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Returns an RGB_565 copy in which each pixel holds its luminance minus blackintens, clamped
     * to 0..255. A pixel with luminance 100 and blackintens 30 becomes grey 70, and any value at
     * or below blackintens becomes black.
     */
    public static Bitmap toGrayscaleBitmap(Bitmap source, int blackintens) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        // Get all pixels from original bitmap
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        // Convert each pixel to grayscale
        for (int i = 0; i < pixels.length; i++) {
            int rgba = pixels[i];
            // rgbaToGrayscale gives matrix levels; a colour channel takes 0..255.
            int grayValue = rgbaToGrayscale(rgba, blackintens) / BRIGHTNESS_MULTIPLIER;

            // Create new opaque color with grayscale RGB
            pixels[i] = Color.rgb(grayValue, grayValue, grayValue);
        }

        // Set all pixels at once
        grayscaleBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return grayscaleBitmap;
    }

    /**
     * Gives one matrix level per pixel, read straight from the bitmap's raw bytes in row order.
     * Each value is luminance minus blackintens, clamped, times 16, so it lies in 0..4080. The
     * byte layout described below holds for ARGB_8888 bitmaps.
     */
    public static int[] toGrayscaleArray(Bitmap source, int blackintens) {
        int width = source.getWidth();
        int height = source.getHeight();

        // 将 Bitmap 转换为 ByteBuffer 方便访问原始像素数据
        ByteBuffer buffer = bitmapToByteBuffer(source);
        // asIntBuffer reads each 4 bytes in the buffer's byte order, big-endian by default, so an
        // ARGB_8888 pixel, stored as R, G, B, A bytes, comes as 0xRRGGBBAA.
        IntBuffer intBuffer = buffer.asIntBuffer();

        // 创建结果数组
        int[] result = new int[width * height];

        int index = 0;
        while (intBuffer.hasRemaining()) {
            // Each get() consumes one 4-byte pixel, so index advances in step with the bitmap's
            // row-major pixel order.
            int rgba = intBuffer.get();

            // 转换为灰度值
            // The alpha byte is shifted out, leaving the 0xRRGGBB that rgbaToGrayscale reads.
            int grayValue = rgbaToGrayscale(rgba >>> 8, blackintens);

            result[index++] = grayValue;
        }

        return result;
    }

    /**
     * Places the arrow at the same progress as the bar.
     */
    public static int[] generateMatrixProgress(int size,
                                               int thickness,
                                               int progressPercent,
                                               boolean left2right,
                                               int[][] arrowMask) {
        return generateMatrixProgress(size, thickness, progressPercent, left2right,
                progressPercent, arrowMask);
    }

    /**
     * Fills the rows of a horizontal bar of the given thickness through the middle of a size x
     * size matrix. In each row, the span inside the inscribed circle, less one cell at each end,
     * is lit up to the progress and shows a checkerboard beyond it. An optional arrow mask is then
     * drawn two rows above the bar at progressPercentArrow. Thickness is clamped to 1..size and
     * both percentages to 0..100.
     */
    public static int[] generateMatrixProgress(int size,
                                               int thickness,
                                               int progressPercent,
                                               boolean left2right,
                                               int progressPercentArrow,
                                               int[][] arrowMask) {
        if (size <= 0) {
            throw new IllegalArgumentException("size must be > 0");
        }
        thickness = clamp(thickness, 1, size);
        progressPercent = clamp(progressPercent, 0, 100);
        progressPercentArrow = clamp(progressPercentArrow, 0, 100);

        final int[] out = new int[size * size];
        // For size 25 the centre is (12, 12) and R is 12. Rtol2 = 12.5^2 = 156.25 widens the
        // circle by half a cell so the rim cells count as inside.
        final float cx = (size - 1) / 2f;
        final float cy = (size - 1) / 2f;
        final float R = (size - 1) / 2f;           // 外半徑
        final float Rtol2 = (R + 0.5f) * (R + 0.5f);
        // halfT covers thickness cells around the centre. Thickness 3 gives 1.5, so yTop =
        // ceil(10.5) = 11 and yBot = floor(13.5) = 13.
        final float halfT = ((thickness - 1) / 2f + .5f);

        // 只在帶狀行上工作，包含反鋸齒半像素帶
        final int yTop = Math.max(0, (int) Math.ceil(cy - halfT));
        final int yBot = Math.min(size - 1, (int) Math.floor(cy + halfT));

        for (int y = yTop; y <= yBot; y++) {
            final float dy = y - cy;
            final float dy2 = dy * dy;
            if (dy2 > Rtol2) {
                continue;                           // 超出外徑
            }
            // 用外半徑取水平跨度
            final float maxDx = (float) Math.sqrt(Math.max(0f, Rtol2 - dy2));
            final int xLeftCircle = (int) Math.ceil(cx - maxDx);
            final int xRightCircle = (int) Math.floor(cx + maxDx);
            if (xRightCircle < xLeftCircle) {
                continue;
            }

            // Dropping the outermost cell at each end leaves the bar 1..23 in that row, so its
            // width is 23.
            final int xLeft = xLeftCircle + 1;
            final int xRight = xRightCircle - 1;
            if (xRight < xLeft) {
                continue;
            }                 // 理論上很小時會發生

            final int width = xRight - xLeft + 1;
            // At 50% the fill is floor(11.5) = 11 cells. The small epsilon lets a product that
            // should be a whole number, but lands just under it in float arithmetic, still floor
            // to that number.
            final int fill = (progressPercent == 100) ? width :
                    (int) Math.floor((progressPercent / 100f) * width + 1e-6f);
            int fillClamped = clamp(fill, 0, width);

            // 條狀 [s, e] 是要填滿的區段；兩端半像素的反鋸齒我們直接留給 padding 邏輯
            int s, e;
            // [s, e] is the lit run, anchored at the starting edge: left to right at 50% lights
            // 1..11, and right to left lights 13..23.
            if (left2right) {
                s = xLeft;
                e = xLeft + fillClamped - 1;
            } else {
                s = xRight - fillClamped + 1;
                e = xRight;
            }

            // 1) 每行先把左右一格清 0 當 padding（幫 anti-alias）
            final int rowBase = y * size;
            // Each loop runs for exactly one cell, the circle's edge cell on that side, and sets
            // it to OFF. The range checks guard those indices.
            for (int x = xLeftCircle; x < Math.min(xLeftCircle + 1, size); x++) {
                if (x >= 0) {
                    out[rowBase + x] = OFF;
                }
            }
            for (int x = Math.max(xRightCircle - 1 + 1, 0); x <= xRightCircle; x++) {
                if (x < size) {
                    out[rowBase + x] = OFF;
                }
            }

            // 2) 再填「區段」或「對齊」的格子
            if (fillClamped == 0) {
                // 全黑：給棋盤紋理
                for (int x = xLeft; x <= xRight; x++) {
                    // Parity of the offset from xLeft and yTop alternates along the row and
                    // between rows, so the first cell of the top row is lit and the unfilled part
                    // forms a checkerboard.
                    int parity = ((x - xLeft) + (y - yTop)) & 1;
                    out[rowBase + x] = (parity == 0 ? MAX_BRIGHTNESS : 0);
                }
            } else if (fillClamped == width) {
                // 全亮
                for (int x = xLeft; x <= xRight; x++) {
                    out[rowBase + x] = MAX_BRIGHTNESS;
                }
            } else {
                // 中間區段亮，其餘棋盤；對齊真實格子
                int ss = Math.min(s, e), ee = Math.max(s, e);
                for (int x = xLeft; x < ss; x++) {
                    int parity = ((x - xLeft) + (y - yTop)) & 1;
                    out[rowBase + x] = (parity == 0 ? MAX_BRIGHTNESS : 0);
                }
                for (int x = ss; x <= ee; x++) {
                    out[rowBase + x] = MAX_BRIGHTNESS;
                }
                for (int x = ee + 1; x <= xRight; x++) {
                    int parity = ((x - xLeft) + (y - yTop)) & 1;
                    out[rowBase + x] = (parity == 0 ? MAX_BRIGHTNESS : 0);
                }
            }
        }

        // ----- 2) 箭頭：放在進度條上方的環內；固定 y，水平行進 -----
        if (arrowMask != null && arrowMask.length > 0 && arrowMask[0] != null &&
                arrowMask[0].length > 0) {
            // Arrow rows are listed top to bottom. Its bottom row is placed on baseRow, and its
            // middle column (aw / 2) is aligned on the anchor column.
            final int ah = arrowMask.length;
            final int aw = arrowMask[0].length;

            // 進度條所在的一整條「像素行」（就是 fill 判定的那一行）
            final int yRef = Math.max(yTop, Math.min(Math.round(cy), yBot));

            // 在該行找到「環內可放」的水平跨度
            final float dy = yRef - cy;
            final float dy2 = dy * dy;
            if (dy2 <= Rtol2) {
                final float maxDx = (float) Math.sqrt(Math.max(0f, Rtol2 - dy2));
                final int xLeftCircle = (int) Math.ceil(cx - maxDx);
                final int xRightCircle = (int) Math.floor(cx + maxDx);
                final int xLeft = xLeftCircle + 1;
                final int xRight = xRightCircle - 1;
                if (xRight >= xLeft) {
                    final int width = xRight - xLeft + 1;
                    final int fill = (progressPercentArrow == 100) ? width :
                            (int) Math.floor((progressPercentArrow / 100f) * width + 1e-6f);
                    final int fillClamped = clamp(fill, 0, width);

                    // 箭頭錨點（中心格）
                    int xArrow;
                    // At 0% and 100% the anchor sits on the start and end cells of the span;
                    // otherwise it sits on the last lit cell. At 50% left to right that is 1 + 11
                    // - 1 = 11.
                    if (fillClamped == 0) {
                        // 起點：放在端點（貼齊左緣或右緣）
                        xArrow = left2right ? xLeft : xRight;
                    } else if (fillClamped == width) {
                        // 終點：放在端點（貼齊終點緣）
                        xArrow = left2right ? xRight : xLeft;
                    } else {
                        // 跟隨進度邊緣
                        xArrow = left2right ? (xLeft + fillClamped - 1) :
                                (xRight - fillClamped + 1);
                    }

                    // 進度列上方固定放置位置
                    final int baseRow = yTop - 2;    // 視覺上與進度條之間留 1 行空隙

                    // 水平置中：把 arrow 以「中心欄」對齊 xArrow
                    final int x0 = xArrow - (aw / 2);

                    // 把 arrowMask 填上去（環內才畫，防止出環）；arrow 的底邊對齊 baseRow
                    if (baseRow >= 0) {
                        // For ARROW_3x2 the rows land on 8 and 9, and with the anchor at 11 the
                        // columns are 10..12. Only mask cells that are 1, inside the matrix and
                        // within the widened circle are lit; the rest keep their values. When
                        // baseRow is negative, nothing is drawn.
                        for (int ay = 0; ay < ah; ay++) {
                            final int yy = baseRow - (ah - 1) + ay;
                            if (yy < 0 || yy >= size) {
                                continue;
                            }
                            final float ddy = yy - cy;
                            final float ddy2 = ddy * ddy;
                            for (int ax = 0; ax < aw; ax++) {
                                if (arrowMask[ay][ax] == 0) {
                                    continue;
                                }
                                final int xx = x0 + ax;
                                if (xx < 0 || xx >= size) {
                                    continue;
                                }
                                final float ddx = xx - cx;
                                if (ddx * ddx + ddy2 > Rtol2) {
                                    continue;
                                }

                                out[yy * size + xx] = MAX_BRIGHTNESS; // 亮點
                            }
                        }
                    }
                }
            }
        }

        return out;
    }

    /**
     * Returns the [first, last] columns of row y inside the widened circle, clamped to the matrix.
     * Returns null when the row is beyond the radius or the span lies wholly outside 0..size-1.
     */
    private static int[] circleSpanAtRow(int size, float cx, float cy, float Rtol2, int y) {
        final float dy = y - cy;
        final float dy2 = dy * dy;
        if (dy2 > Rtol2) {
            return null;
        }
        final float maxDx = (float) Math.sqrt(Math.max(0f, Rtol2 - dy2));
        final int xLeft = (int) Math.ceil(cx - maxDx);
        final int xRight = (int) Math.floor(cx + maxDx);
        if (xRight < 0 || xLeft > size - 1) {
            return null;
        }                       // 完全出界
        return new int[]{Math.max(0, xLeft), Math.min(size - 1, xRight)};
    }

    /**
     * Assumes lo <= hi; for example clamp(120, 0, 100) returns 100.
     */
    private static int clamp(int v, int lo, int hi) {return Math.max(lo, Math.min(hi, v));}

    /**
     * Converts RGBA integer to grayscale value using standard luminance formula
     */
    private static int rgbaToGrayscale(int rgba, int blackintens) {
        // Reads only the low 24 bits as 0xRRGGBB, so alpha and any higher byte are ignored. The
        // weights are per thousand: pure red gives 255 * 299 / 1000 = 76, then 76 * 16 = 1216 when
        // blackintens is 0.
        int red = (rgba >> 16) & 0xFF;
        int green = (rgba >> 8) & 0xFF;
        int blue = rgba & 0xFF;
        int gray = (red * 299 + green * 587 + blue * 114) / 1000;
        gray -= blackintens;
        return Math.max(0, Math.min(255, gray)) * BRIGHTNESS_MULTIPLIER;
    }


    /**
     * Converts bitmap to ByteBuffer for pixel access
     */
    private static ByteBuffer bitmapToByteBuffer(Bitmap bitmap) {
        // Allocate the full byte count of the bitmap
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        // Copy bitmap data to buffer
        bitmap.copyPixelsToBuffer(buffer);
        // Reset position to start of buffer
        ((Buffer) buffer).rewind();
        return buffer;
    }

    /**
     * Parsed dot pattern of one letter. dots holds the lit cells as (column, row), and width and
     * height give its extent for layout.
     */
    public static class LetterMatrix {
        public List<Point> dots = new ArrayList<>();
        public int width;
        public int height;

        public LetterMatrix(String config) {
            // Width comes from the first row alone, so a longer later row can have dots beyond
            // width. An empty config splits to one empty row, giving width 0, height 1 and no
            // dots.
            String[] split = config.split(",");
            if (split.length > 0) {
                width = split[0].length();
                height = split.length;
                for (int i = 0; i < split.length; i++) {
                    for (int j = 0; j < split[i].length(); j++) {
                        if ('1' == split[i].charAt(j)) {
                            dots.add(new Point(j, i));
                        }
                    }
                }
            }
        }

        /**
         * Stamps the lit dots at (initX, initY) with brightness opacity * 4095 / 255, e.g. 255
         * gives 4095 and 128 gives 2055. Dots outside the bounds, or outside range when one is
         * given, are skipped. maxHeight is used as the row stride, so callers pass the matrix side
         * for both bounds.
         */
        public void fillIn(int[] glyphArray, int initX, int initY, int maxWidth, int maxHeight,
                           boolean vertical, int opacity, Range range) {
            for (Point dot : dots) {
                int newX = dot.x + initX;
                int newY = dot.y + initY;
                boolean inRange = true;
                if (range != null) {
                    // The range is tested against the column in horizontal layout and against the
                    // row in vertical layout, so only a band of the text is drawn.
                    inRange = range.contains(!vertical ? newX : newY);
                }
                if (newX < maxWidth && newY < maxHeight && newX >= 0 && newY >= 0 && inRange) {
                    int brightness = (opacity * ON) / 255;
                    glyphArray[newY * maxHeight + newX] = brightness;
                }
            }
        }
    }

    // 箭頭形狀
    // 1 = 亮點，0 = 黑點
    public static final int[][] ARROW_3x2 = {
            {1, 0, 1},
            {0, 1, 0},
    };
    /**
     * Five rows of five columns. Since aw is 5, the anchor lines up with the middle column, index
     * 2, in generateMatrixProgress.
     */
    public static final int[][] ARROW_5x6 =
            {
                    {0, 0, 1, 0, 0},
                    {0, 0, 1, 0, 0},
                    {1, 0, 1, 0, 1},
                    {0, 1, 0, 1, 0},
                    {0, 0, 1, 0, 0},
            };
}
