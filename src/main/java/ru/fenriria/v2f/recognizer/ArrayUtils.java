/*
 * Allocates 2D primitive buffers and computes simple statistics over the first n elements of a
 * float array. Allocators return arrays indexed [height][width], that is row first; the int
 * overloads wrap their arguments in a Size.
 */
package ru.fenriria.v2f.recognizer;

import ru.fenriria.v2f.recognizer.shapes.Size;

public class ArrayUtils {

    public static float[][] allocateFloat(Size size) {
        return new float[size.height][size.width];
    }

    public static float[][] allocateFloat(int width, int height) {
        return allocateFloat(new Size(width, height));
    }

    public static int[][] allocateInt(Size size) {
        return new int[size.height][size.width];
    }

    public static int[][] allocateInt(int width, int height) {
        return  allocateInt(new Size(width, height));
    }

    public static short[][] allocateShort(Size size) {
        return new short[size.height][size.width];
    }

    public static short[][] allocateShort(int width, int height) {
        return allocateShort(new Size(width, height));
    }

    public static byte[][] allocateByte(Size size) {
        return new byte[size.height][size.width];
    }

    public static byte[][] allocateByte(int width, int height) {
        return allocateByte(new Size(width, height));
    }


    /**
     * For s = 2 and a = 1, 3 maps to 7. src and dst may be one array, since each element is read
     * before it is written.
     */
    public static void vsmsa (float[] src, float[] dst, float s, float a, int n) {
        for (int i = 0; i < n; i++) {
            dst[i] = src[i] * s + a;
        }
    }

    /**
     * With n = 0 the float division 0/0 gives NaN.
     */
    public static float meanv (float[] src, int n) {
        float res = 0;
        for (int i = 0; i < n; i++) {
            res += src[i];
        }
        return res / n;
    }

    public static float meanv(float[] src) {
        return meanv(src, src.length);
    }

    /**
     * Mean of squares: {1, 3} gives (1 + 9) / 2 = 5; also NaN for n = 0.
     */
    public static float measqv (float[] src, int n) {
        float res = 0;
        for (int i = 0; i < n; i++) {
            res += src[i] * src[i];
        }
        return res / n;
    }

    public static float measqv(float[] src) {
        return measqv(src, src.length);
    }

}
