/*
 * Adapts an Android Bitmap to the grayscale base class. It reads packed pixels through getPixel
 * and turns the whole bitmap into a row-major float matrix along with its value range.
 */
package ru.fenriria.v2f.recognizer.api;

import android.graphics.Bitmap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import ru.fenriria.v2f.recognizer.shapes.Size;

public class AndroidImage extends TransformableImage<Bitmap> {

    public AndroidImage(Bitmap image) {
        super(image);
    }

    public AndroidImage(Bitmap image, float coefR, float coefG, float coefB) {
        super(image, coefR, coefG, coefB);
    }

    @Override
    public int getRGB(int w, int h) {
        return image.getPixel(w, h);
    }

    @Override
    public Pair<float[][], Pair<Float, Float>> toData() {
        float[][] result = new float[image.getHeight()][image.getWidth()];
        float max = Float.MIN_VALUE, min = Float.MAX_VALUE;
        for (int i = 0; i < result.length; i++)
            for (int j = 0; j < image.getWidth(); j++) {
                float val = RGBtoFloat(getRGB(j, i));
                result[i][j] = val;
                if (max < val) max = val;
                if (min > val) min = val;
            }

        Pair<Float, Float> min_max = new ImmutablePair<Float, Float>(min, max);
        return new ImmutablePair<>(result, min_max);
    }

    @Override
    public Size getSize() {
        return new Size(image.getWidth(), image.getHeight());
    }
}
