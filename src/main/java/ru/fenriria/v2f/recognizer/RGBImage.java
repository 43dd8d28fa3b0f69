/*
 * Splits a TransformableImage into three float arrays, one per colour, reading each pixel once
 * through getRGB. Each array must therefore be at least height rows by width columns. The getters
 * return the arrays themselves, so a caller's changes show through to every other user.
 */
package ru.fenriria.v2f.recognizer;

import ru.fenriria.v2f.recognizer.api.TransformableImage;
import ru.fenriria.v2f.recognizer.shapes.Size;

/**
 * The red, green and blue channels of an image as arrays indexed [row][column], values 0..255.
 */
public class RGBImage {
    private final Size size;
    private final float[][] red;
    private final float[][] green;
    private final float[][] blue;

    public RGBImage(TransformableImage image) {
        size = image.getSize();
        red = ArrayUtils.allocateFloat(size);
        green = ArrayUtils.allocateFloat(size);
        blue = ArrayUtils.allocateFloat(size);
        for (int i = 0; i < size.height; i++) {
            for (int j = 0; j < size.width; j++) {
                // getRGB takes x then y, so column j comes first and row i second.
                int pixel = image.getRGB(j, i);
                // Bits 16 to 23 of the packed pixel. For 0xFF336699, red is 51, green 102 and blue
                // 153, and the top byte is dropped.
                red[i][j] = (pixel >> 16) & 0xFF;
                green[i][j] = (pixel >> 8) & 0xFF;
                blue[i][j] = pixel & 0xFF;
            }
        }
    }

    public Size getSize() {
        return size;
    }

    public float[][] getRed() {
        return red;
    }

    public float[][] getGreen() {
        return green;
    }

    public float[][] getBlue() {
        return blue;
    }
}
