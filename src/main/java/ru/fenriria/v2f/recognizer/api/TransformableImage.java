/*
 * Base for images that are read as packed RGB pixels and reduced to one gray value per pixel as a
 * weighted channel sum. Subclasses supply pixel access, size and the full matrix.
 */
package ru.fenriria.v2f.recognizer.api;

import org.apache.commons.lang3.tuple.Pair;

import ru.fenriria.v2f.recognizer.shapes.Size;

public abstract class TransformableImage<T> {

    public static final float DEFAULT_COEF_RED   = 0.299f;
    public static final float DEFAULT_COEF_GREEN = 0.587f;
    public static final float DEFAULT_COEF_BLUE  = 0.114f;

    protected float[][] data;

    private float coefR, coefG, coefB;
    protected T image;

    public TransformableImage(T image) {
        this(image, DEFAULT_COEF_RED, DEFAULT_COEF_GREEN, DEFAULT_COEF_BLUE);
    }

    public TransformableImage(T image, float coefR, float coefG, float coefB) {
        this.coefR = coefR;
        this.coefG = coefG;
        this.coefB = coefB;

        this.image = image;
    }


    /**
     * Red, green and blue come from bits 16-23, 8-15 and 0-7, and alpha is ignored. The default
     * weights sum to 1, so white maps to 255.
     */
    public float RGBtoFloat(int pixel) {
        int red   = (pixel >> 16) & 0xFF;
        int green = (pixel >> 8) & 0xFF;
        int blue  = pixel & 0xFF;

        return coefR * red + coefG * green + coefB * blue;
    }

    public abstract int getRGB(int w, int h);

    public abstract Pair<float[][], Pair<Float, Float>> toData();

    public abstract Size getSize();
}
