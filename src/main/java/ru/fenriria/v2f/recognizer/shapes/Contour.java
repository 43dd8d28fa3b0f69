/*
 * Holds a pixel contour as parallel x, y and value arrays of fixed capacity, filled up to length.
 * It can overwrite the values with a local straightness score.
 */
package ru.fenriria.v2f.recognizer.shapes;

import ru.fenriria.v2f.recognizer.ArrayUtils;

public class Contour {

    public float[] contourArray;
    public int[] contourX;
    public int[] contourY;
    public int maxLength;
    public int length = 0;

    public Contour(int aMaxLength) {
        maxLength = aMaxLength;
        contourArray = new float[aMaxLength];
        contourX = new int[aMaxLength];
        contourY = new int[aMaxLength];
    }

    public float getMeanValue() {
        return ArrayUtils.meanv(contourArray, length);
    }

    /**
     * For each point with w neighbours on both sides, fits a line through that point by least
     * squares and stores w minus the RMS residual. A straight run scores w, so with w=2 it gives
     * 2. Contours shorter than 2*(2w+1) are left untouched, and the first and last w points end at
     * 0.
     */
    public void calculateLinearMSEC(int aHalfWindow) {

        float ii, ij;
        int n = length;
        if (n < (2 * aHalfWindow + 1) * 2)  {
            return; //невозможно посчитать из-за короткого массива
        }
        int w = aHalfWindow;
        float maxError = w;
        int nmw = n - w;
        for(int i = 0; i < n; ++i) {
            contourArray[i] = 0;
        }
        float buf2 = 2 * w + 1;
        for(int k = w; k < nmw; ++k) {
            ii = 0; ij = 0;
            int kpw = k + w;
            int kmw = k - w;
            int kx = contourX[k];
            int ky = contourY[k];
            for(int l = kmw; l <= kpw; ++l)
            {
                int cI = contourX[l] - kx;
                ii += cI * cI;
                int cJ = contourY[l] - ky;
                ij += cI * cJ;
            }
            // ii sums squared integer x offsets, so it is zero only when the whole window shares
            // one x, a vertical run. That run gets the top score.
            if (Math.abs(ii) < 1E-16)
            {
                contourArray[k] = maxError;
            }
            else
            {
                float error = 0;
                float kf = ij / ii;
                for(int l = kmw; l <= kpw; ++l)	{
                    float buf = contourY[l] - ky - kf * (contourX[l] - kx);
                    error += buf * buf;
                }
                contourArray[k] = (float) (maxError - Math.sqrt(error / buf2));
            }
        }
    }
}
