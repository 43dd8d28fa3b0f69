/*
 * Runs the whole analysis once, inside the constructor. The image becomes an equalized grayscale
 * matrix, which is searched for a pair of rectangles that yields a size value. The image is then
 * read again as RGB for a skin-defect area search. Results stay in fields for the getters.
 */
package ru.fenriria.v2f.recognizer.api;

import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

import ru.fenriria.v2f.recognizer.ImageSimpleOperations;
import ru.fenriria.v2f.recognizer.RGBImage;
import ru.fenriria.v2f.recognizer.RectangleDetector;
import ru.fenriria.v2f.recognizer.SkinDefectDetector;
import ru.fenriria.v2f.recognizer.shapes.Point;
import ru.fenriria.v2f.recognizer.shapes.Rectangle;
import ru.fenriria.v2f.recognizer.shapes.Size;

public class ImageRecognizer {
    private float[][] mImg;
    private Size mSize;

    private Pair<Rectangle, Rectangle> mMarkPair = null;
    private double mMarkSize = -1;

    private List<Point> mAffectedArea = null;

    public ImageRecognizer(TransformableImage image) {
        prepareImage(image);
    }


    /**
     * Order matters here: findMarkSize reads mImg and mSize, so it must run before mImg is
     * dropped. mSize is read from the first row, so the matrix needs at least one row.
     */
    private void prepareImage(TransformableImage image) {
        Pair<float[][], Pair<Float, Float>> grayscaleImage = image.toData();
        mImg = grayscaleImage.getLeft();
        float colorMin = grayscaleImage.getRight().getLeft();
        float colorMax = grayscaleImage.getRight().getRight();
        mSize = new Size(mImg[0].length, mImg.length);
        ImageSimpleOperations.equalizationPalleteImage(mImg, mSize, colorMin, colorMax);

        mMarkSize = findMarkSize();

        mImg = null;

        RGBImage rgb = new RGBImage(image);
        SkinDefectDetector detector = new SkinDefectDetector(rgb);
        mAffectedArea = detector.findArea();
    }

    private double findMarkSize() {
        RectangleDetector detector = new RectangleDetector(mSize);
        List<Rectangle> rectangles = detector.getRectangles(mImg);
        if (rectangles.size() < 2) return -1;

        mMarkPair = null;

        float lastDistance = 500;
        double lastAreaMatch = 100;
        for (int i = 0; i < rectangles.size(); i++) {
            for (int j=i+1; j < rectangles.size(); j++) {
                Rectangle r1 = rectangles.get(i);
                Rectangle r2 = rectangles.get(j);
                double area1 = r1.area();
                double area2 = r2.area();
                // First the larger-to-smaller area ratio, then its distance from a ratio of 9 in
                // either direction. For example, areas 100 and 900 give 1, and areas 100 and 300
                // give 9/3 = 3.
                double areaMatch = Math.max(area2, area1) / Math.min(area2, area1);
                areaMatch = Math.max(areaMatch, 9f) / Math.min(areaMatch, 9);
                float dist = r1.center().distance(r2.center());

                boolean betterMatch;
                // Pairs are ranked by dist*(1+areaMatch), and the starting values set a ceiling of
                // 500*101 to beat. Pairs whose centers nearly coincide are compared on area alone.
                if (dist > 1) {
                    betterMatch = dist + dist*areaMatch < lastDistance + lastDistance*lastAreaMatch;
                } else {
                    betterMatch = areaMatch < lastAreaMatch;
                }

                if (betterMatch) {
                    Rectangle rectangle = area1 > area2 ? r1 : r2;
                    Rectangle rectangle2 = area1 > area2 ? r2 : r1;
                    mMarkPair = new ImmutablePair<>(rectangle, rectangle2);
                    lastAreaMatch = areaMatch;
                    lastDistance = dist;
                }
            }
        }
        if (mMarkPair == null) return -1;

        double lSmall = mMarkPair.getRight().perimeter() / 4;
        double lBig = mMarkPair.getLeft().perimeter() / 4;

        // A quarter of the perimeter stands in for a side. The larger side is divided by 3,
        // combined with the smaller as a root mean square, then halved. For example, sides 10 and
        // 30 give sqrt((100+100)/2)/2 = 5.
        return Math.sqrt((lSmall*lSmall + lBig*lBig / 9) / 2)/2;
    }

    public Pair<Rectangle, Rectangle> getMarkPair() {
        return mMarkPair;
    }

    public List<Point> getAffectedArea() {
        return mAffectedArea;
    }

    public double getMarkSize() {
        return mMarkSize;
    }
}
