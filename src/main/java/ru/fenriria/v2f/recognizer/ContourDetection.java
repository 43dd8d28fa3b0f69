/*
 * Finds edge pixels in a float image: it smooths with a fixed 5x5 weighting, takes
 * forward-difference gradients, keeps pixels whose magnitude is a local maximum along the gradient
 * direction, and marks them 1 or 0 in contour using a high and a low threshold. Buffers are
 * allocated once for one Size and reused, so input images need at least that many rows and
 * columns. calculateContours overwrites convolution with gradient magnitudes in its interior, so
 * getConvolution afterwards mixes magnitudes with smoothed values in the rim.
 */
package ru.fenriria.v2f.recognizer;

import ru.fenriria.v2f.recognizer.shapes.Size;

public class ContourDetection {
    static float[] kernel = {
            0.00390625f,    0.015625f,    0.0234375f,    0.015625f,  0.00390625f,
                 0.015625f,     0.0625f,     0.09375f,     0.0625f,    0.015625f,
                0.0234375f,    0.09375f,    0.140625f,    0.09375f,   0.0234375f,
                 0.015625f,     0.0625f,     0.09375f,     0.0625f,    0.015625f,
                0.00390625f,   0.015625f,   0.0234375f,   0.015625f,   0.00390625f};

    Size size;
    float [][] gradientX, gradientY;
    float [][] convolution;
    short [][] contour;

    public ContourDetection(Size m_Size) {
        this.size = m_Size;
        gradientX  = ArrayUtils.allocateFloat(m_Size);
        gradientY  = ArrayUtils.allocateFloat(m_Size);
        convolution = ArrayUtils.allocateFloat(m_Size);
        contour = ArrayUtils.allocateShort(m_Size);
    }

    public void contourDetection(float[][] aImage, float aHiTrsh, float aLowTrsh) {
        calculateConvolution(aImage);
        calculateContours(aHiTrsh, aLowTrsh);

    }

    public float[][] getConvolution() {
        return convolution;
    }

    public short[][] getContour() {
        return contour;
    }

    /**
     * The weights fall off with distance and sum to about 1 (0.0943 + 4 × 0.0755 + 4 × 0.0314 + 4
     * × 0.0566 + 8 × 0.0252 + 4 × 0.0126), so brightness is kept. The two outermost rows and
     * columns are never written and stay zero.
     */
    public void calculateConvolution(float[][] aImage) {
        int  ipp, imm, ip2, im2, j;
        float [] row;
        // 5x5 smoothing of the image, borders of two pixels are skipped
        int verSize = size.height - 2;
        int horSize = size.width - 2;

        // For height 10 this covers rows 2 to 7, so i - 2 and i + 2 stay inside the image.
        for (int i = 2; i < verSize; i++) {
            ipp = i + 2;
            imm = i - 2;
            ip2 = i + 1;
            im2 = i - 1;
            row = aImage[i];
            for (j = 2; j < horSize; j++) {
                int jpp = j + 2;
                int jmm = j - 2;
                int jp2 = j + 1;
                int jm2 = j - 1;

                convolution[i][j] =
                        0.0943396f * row[j]
                                + 0.0754717f * (  row[jp2] + row[jm2] + aImage[ip2][j] + aImage[im2][j] )
                                + 0.0314465f * (  row[jpp] + row[jmm] +
                                aImage[ipp][j] + aImage[imm][j] )
                                + 0.0566038f * ( aImage[ip2][jp2] + aImage[im2][jp2] + aImage[ip2][jm2] + aImage[im2][jm2] )
                                + 0.0251572f * ( aImage[ipp][jp2] + aImage[ip2][jpp] + aImage[imm][jp2] + aImage[im2][jpp]
                                + aImage[imm][jm2] + aImage[im2][jmm] + aImage[ipp][jm2] + aImage[ip2][jmm] )
                                + 0.0125786f * ( aImage[ipp][jpp] + aImage[imm][jpp] + aImage[ipp][jmm] + aImage[imm][jmm] );
            }
        }
    }

    /**
     * Reads the smoothed image from convolution, so calculateConvolution must run first.
     */
    public void calculateContours(float aTh, float aTl) {
        int ipp, imm;
        int jmm, jpp;
        float n1, n2;
        float bufValue, bufValue2, bufValue3;

        float [] currentRow,
                nextRow;
        float val;

        //Calculate gradient
        int verSize = size.height - 3;
        int horSize = size.width - 3;

        // Stops at size - 4 so that i + 1 and j + 1 stay inside the smoothed area.
        for (int i = 3; i < verSize; i++) {
            ipp = i + 1;
            currentRow = convolution[i];
            nextRow = convolution[ipp];

            for (int j = 3; j < horSize; j++) {
                jpp = j + 1;
                bufValue = currentRow[j];
                bufValue2 = bufValue  - currentRow[jpp];
                bufValue3 = bufValue  - nextRow[j];
                gradientX[i][j] = bufValue2;
                gradientY[i][j] = bufValue3;
                // Overwriting in place works because only the right and lower neighbours are read,
                // and those are replaced later in the scan.
                convolution[i][j] = (float)Math.sqrt(bufValue2 * bufValue2 + bufValue3 * bufValue3);
            }
        }

        //Calculate contours
        verSize -= 1;
        // Rows and columns 4 to size - 5 lie one pixel inside the gradient area, so all eight
        // neighbours read below are magnitudes.
        int nHor = horSize - 1;
        for (int i = 4; i < verSize; i++) {
            ipp = i + 1;
            imm = i - 1;
            for (int j = 4; j < nHor; j++) {
                jpp = j + 1;
                jmm = j - 1;
                // The ratio gX / gY picks one of four directions; 0.41 and 2.4 are close to tan
                // 22.5° and tan 67.5°. For gX = 3, gY = 1 the ratio 3 selects the left and right
                // neighbours, as does gY = 0.
                if (gradientY[i][j] != 0) {
                    bufValue3 = gradientX[i][j];
                    val = bufValue3/gradientY[i][j];

                    // Pick the two neighbours along the gradient direction
                    if (val >= 2.4f) {
                        n1 = convolution[i][jmm];
                        n2 = convolution[i][jpp];
                    } else if (val >= 0.41f) {
                        n1 = convolution[ipp][jpp];
                        n2 = convolution[imm][jmm];
                    } else if (val >= -0.41f) {
                        n1 = convolution[imm][j];
                        n2 = convolution[ipp][j];
                    } else if (val >= -2.4f) {
                        n1 = convolution[ipp][jmm];
                        n2 = convolution[imm][jpp];
                    } else {
                        n1 = convolution[i][jmm];
                        n2 = convolution[i][jpp];
                    }
                } else {
                    n1 = convolution[i][j - 1];
                    n2 = convolution[i][j + 1];
                }

                // Reset because the buffer is reused and the in-between case below only sets 1.
                // Such a pixel needs a neighbour strictly above aTh, while a pixel itself counts
                // at aTh or more.
                contour[i][j] = 0;
                bufValue = convolution[i][j];
                if ((bufValue < n1) || (bufValue < n2)) {
                    contour[i][j] = 0;
                } else if (bufValue >= aTh) {
                    contour[i][j] = 1;
                } else if (bufValue < aTl) {
                    contour[i][j] = 0;
                } else  if ((convolution[imm][jmm] > aTh)
                        || (convolution[imm][j] > aTh)
                        || (convolution[imm][jpp] > aTh)
                        || (convolution[i][jmm] > aTh)
                        || (convolution[i][jpp] > aTh)
                        || (convolution[ipp][jmm] > aTh)
                        || (convolution[ipp][j] > aTh)
                        || (convolution[ipp][jpp] > aTh) ) {
                    contour[i][j] = 1;
                }
            }
        }
    }
}
