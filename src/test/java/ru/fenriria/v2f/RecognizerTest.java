/*
 * Plain JUnit tests of the recognizer on tiny arrays: scan-line flood fill, labelling of connected
 * regions, the area of a rectangle, and adaptive-mean binarization at the image's last row and
 * column.
 */
package ru.fenriria.v2f;

import org.junit.Test;

import java.util.Arrays;

import ru.fenriria.v2f.recognizer.ImageSimpleOperations;
import ru.fenriria.v2f.recognizer.SkinDefectDetector;
import ru.fenriria.v2f.recognizer.shapes.Point;
import ru.fenriria.v2f.recognizer.shapes.Rectangle;
import ru.fenriria.v2f.recognizer.shapes.Size;

import static org.junit.Assert.assertEquals;

/** The recognizer's image operations and shapes, on small images; plain Java, no Android host. */
public class RecognizerTest {

    @Test
    public void floodFillFillsTheWholeRegionAroundTheSeed() {
        float[][] image = new float[3][5];
        // Size takes width then height, matching 3 rows of 5. Seed (1, 2) in an all-zero image
        // turns every 0 into 7.
        ImageSimpleOperations.floodFillScanLineImage(image, new Size(5, 3), new Point(1, 2), (short) 0, (short) 7, new int[3 * 5 * 8]);
        for (float[] row : image) {
            for (float pixel : row) {
                assertEquals(7, pixel, 0);
            }
        }
    }

    @Test
    public void twoArmsJoinedBelowAreOneRegion() {
        short[][] u = {
                {0, 0, 0, 0, 0, 0, 0},
                {0, 1, 0, 0, 0, 1, 0},
                {0, 1, 0, 0, 0, 1, 0},
                {0, 1, 1, 1, 1, 1, 0},
                {0, 0, 0, 0, 0, 0, 0}};
        short[][] labels = new short[5][7];
        new SkinDefectDetector(null).extractAreas(u, new Size(7, 5), labels);
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 7; j++) {
                // Every nonzero pixel of the U must share the label of the bottom bar at (3, 3),
                // and zeros keep label 0.
                assertEquals(i + "," + j, u[i][j] == 0 ? 0 : labels[3][3], labels[i][j]);
            }
        }
    }

    @Test
    public void areaOfARectangle() {
        // Corners 4 apart by 2 apart give an area of 8.
        Rectangle rectangle = new Rectangle(new Point(0, 0), new Point(4, 0), new Point(0, 2), new Point(4, 2));
        assertEquals(8, rectangle.area(), 1e-3);
    }

    /** The bottom right pixel is compared with the mean of the block it closes, not with far pixels. */
    @Test
    public void adaptiveMeanAtTheLastRowAndColumn() {
        float[][] image = new float[5][5];
        // A bright outlier at (1, 1) lies outside the 2x2 block of 30 that ends at (3, 3).
        image[1][1] = 300;
        for (int i = 2; i <= 3; i++) {
            for (int j = 2; j <= 3; j++) {
                image[i][j] = 30;
            }
        }
        boolean[][] mask = new boolean[5][5];
        for (boolean[] row : mask) {
            Arrays.fill(row, true);
        }
        new ImageSimpleOperations().binarizationAdoptiveMean(image, mask, new Size(5, 5), 1);
        // equal to its block's mean, so not at or below 0.8 of it
        assertEquals(0, image[3][3], 0);
    }
}
