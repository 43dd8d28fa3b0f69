/*
 * Works on images held as 2D arrays indexed [row][column], with Size giving height as the row
 * count and width as the column count. It offers 3x3 morphology that leaves a 7-pixel zero margin,
 * contrast and range rescaling, a scan-line flood fill, and Otsu, mean and adaptive-mean
 * thresholding that turn float images into 0/1 or 0/255 results. The border searches return a
 * non-object pixel whose lower neighbour is object, which is the start point the contour tracers
 * expect, since they put the inside point at x+1; DrowC paints a traced Contour back into an
 * image. The class has no fields, so calls share no state beyond the arrays the caller passes in,
 * and many methods overwrite those arrays in place.
 */
package ru.fenriria.v2f.recognizer;

import java.util.ArrayList;
import java.util.List;

import ru.fenriria.v2f.recognizer.shapes.Contour;
import ru.fenriria.v2f.recognizer.shapes.Point;
import ru.fenriria.v2f.recognizer.shapes.Size;

public class ImageSimpleOperations
{

    public ImageSimpleOperations()
    {
    }

    /**
     * Marks an output pixel 127 when any pixel in its 3x3 neighbourhood equals exactly 1; other
     * nonzero values such as 127 or 255 do not count. Only rows and columns 5 to size-6 are
     * computed, reading one step further out, and every row and column within 7 of an edge is then
     * zeroed. aResult must not be aImage: each pixel is first reset to 0, which would erase 1s
     * that later neighbourhood tests still read.
     */
    public static void sDilatationImage(short aImage[][], Size aSize, short aResult[][])
    {
        int w = aSize.width;
        int h = aSize.height;
        int stop_i = aSize.height - 5;
        int stop_j = aSize.width - 5;
        for(int i = 5; i < stop_i; i++)
        {
            int im1 = i - 1;
            int ip1 = i + 1;
            for(int j = 5; j < stop_j; j++)
            {
                aResult[i][j] = 0;
                int jm1 = j - 1;
                int jp1 = j + 1;
                if(aImage[im1][jm1] == 1 || aImage[im1][j] == 1 || aImage[im1][jp1] == 1 || aImage[i][jm1] == 1 || aImage[i][j] == 1 || aImage[i][jp1] == 1 || aImage[ip1][jm1] == 1 || aImage[ip1][j] == 1 || aImage[ip1][jp1] == 1)
                    aResult[i][j] = 127;
            }

        }

        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < w; j++)
                aResult[i][j] = 0;

        }

        for(int j = 0; j < 7; j++)
        {
            for(int i = 0; i < h; i++)
                aResult[i][j] = 0;

        }

        // stop_i - 2 is height-7, so for height 100 rows 93..99 are cleared, a 7-row margin
        // matching the top one.
        for(int i = stop_i - 2; i < h; i++)
        {
            for(int j = 0; j < w; j++)
                aResult[i][j] = 0;

        }

        for(int j = stop_j - 2; j < w; j++)
        {
            for(int i = 0; i < h; i++)
                aResult[i][j] = 0;

        }

    }

    /**
     * Sets 1 only where all nine pixels of the 3x3 neighbourhood are nonzero, so any nonzero value
     * counts as object and the output is 0 or 1. The computed area and the zeroed 7-pixel margin
     * match sDilatationImage, and aResult must again be a separate array for the same reason.
     */
    public static void errodeImage(short aImage[][], Size aSize, short aResult[][])
    {
        int w = aSize.width;
        int h = aSize.height;
        int stop_i = aSize.height - 5;
        int stop_j = aSize.width - 5;
        for(int i = 5; i < stop_i; i++)
        {
            int im1 = i - 1;
            int ip1 = i + 1;
            for(int j = 5; j < stop_j; j++)
            {
                aResult[i][j] = 0;
                int jm1 = j - 1;
                int jp1 = j + 1;
                if(aImage[im1][jm1] != 0 && aImage[im1][j] != 0 && aImage[im1][jp1] != 0 && aImage[i][jm1] != 0 && aImage[i][j] != 0 && aImage[i][jp1] != 0 && aImage[ip1][jm1] != 0 && aImage[ip1][j] != 0 && aImage[ip1][jp1] != 0)
                    aResult[i][j] = 1;
            }

        }

        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < w; j++)
                aResult[i][j] = 0;

        }

        for(int j = 0; j < 7; j++)
        {
            for(int i = 0; i < h; i++)
                aResult[i][j] = 0;

        }

        for(int i = stop_i - 2; i < h; i++)
        {
            for(int j = 0; j < w; j++)
                aResult[i][j] = 0;

        }

        for(int j = stop_j - 2; j < w; j++)
        {
            for(int i = 0; i < h; i++)
                aResult[i][j] = 0;

        }

    }

    /**
     * Same scan and margins as sDilatationImage, but any nonzero neighbour makes the output 1,
     * giving a 0/1 image.
     */
    public static boolean dilatationImage(short aImage[][], Size aSize, short aResult[][])
    {
        boolean result = true;
        int w = aSize.width;
        int h = aSize.height;
        int stop_i = aSize.height - 5;
        int stop_j = aSize.width - 5;
        for(int i = 5; i < stop_i; i++)
        {
            int im1 = i - 1;
            int ip1 = i + 1;
            for(int j = 5; j < stop_j; j++)
            {
                aResult[i][j] = 0;
                int jm1 = j - 1;
                int jp1 = j + 1;
                if(aImage[im1][jm1] != 0 || aImage[im1][j] != 0 || aImage[im1][jp1] != 0 || aImage[i][jm1] != 0 || aImage[i][j] != 0 || aImage[i][jp1] != 0 || aImage[ip1][jm1] != 0 || aImage[ip1][j] != 0 || aImage[ip1][jp1] != 0)
                {
                    aResult[i][j] = 1;
                    result = true;
                }
            }

        }

        for(int i = 0; i < 7; i++)
        {
            for(int j = 0; j < w; j++)
                aResult[i][j] = 0;

        }

        for(int j = 0; j < 7; j++)
        {
            for(int i = 0; i < h; i++)
                aResult[i][j] = 0;

        }

        for(int i = stop_i - 2; i < h; i++)
        {
            for(int j = 0; j < w; j++)
                aResult[i][j] = 0;

        }

        for(int j = stop_j - 2; j < w; j++)
        {
            for(int i = 0; i < h; i++)
                aResult[i][j] = 0;

        }

        return result;
    }

    /**
     * Works in place on every pixel, with no mask. The mean and mean square are averages of
     * per-row results from ArrayUtils.meanv and measqv, which equal the image-wide values because
     * every row has stop_j entries; the variance is then mean square minus squared mean. For mean
     * 100 and deviation 20, a = 0.05 and b = -5.
     */
    public static void equalizationContrastImage(float aImage[][], Size aSize)
    {
        float sig_g = 1.0F;
        int stop_i = aSize.height;
        int stop_j = aSize.width;
        float mx_f = 0.0F;
        float mx_g = 0.0F;
        float msx_f = 0.0F;
        float sigx_f = 0.0F;
        for(int i = 0; i < stop_i; i++)
        {
            float buf = ArrayUtils.meanv(aImage[i], stop_j);
            mx_f += buf;
            float buf2 = ArrayUtils.measqv(aImage[i], stop_j);
            msx_f += buf2;
        }

        // A height of 0 gives 0/0 = NaN here.
        mx_f /= stop_i;
        msx_f /= stop_i;
        sigx_f = msx_f - mx_f * mx_f;
        // Rounding can make the variance slightly negative; sqrt then returns NaN, which the next
        // test also catches because NaN > 0 is false.
        sigx_f = (float)Math.sqrt(sigx_f);
        // A flat image has no deviation to scale; an infinite one maps every pixel to the mean.
        if(!(sigx_f > 0.0F))
            sigx_f = Float.POSITIVE_INFINITY;
        // linear mapping to zero mean and unit deviation
        float a = sig_g / sigx_f;
        float b = mx_g - (mx_f * sig_g) / sigx_f;
        for(int i = 0; i < stop_i; i++)
            ArrayUtils.vsmsa(aImage[i], aImage[i], a, b, stop_j);

    }

    /**
     * Scan-line flood fill from aStartPoint. Here x is the row and y is the column; the fill runs
     * along the row from the start of the seed's run toward higher columns. aFastStack is the
     * caller's work buffer, and it is never reset or grown.
     */
    public static void floodFillScanLineImage(float aImage[][], Size aSize, Point aStartPoint, short aTargetColor, short aReplacementColor, int aFastStack[])
    {
        // With equal colours the fill would never end, since filled pixels would still match the
        // target and be queued again.
        if(aTargetColor != aReplacementColor)
        {
            // each stack entry takes stackofSize slots: x at offset 0, y at offset szofint
            int szofint = 4;
            int stackofSize = szofint * 2;
            int fastStack[] = aFastStack;
            int firstItemPos = 0;
            // Entries are read at firstItemPos and appended at lastItemPos, so seeds are handled
            // first in, first out, and consumed slots are not reused; aFastStack must hold 8 ints
            // for every seed pushed during the whole fill, or an ArrayIndexOutOfBoundsException
            // results.
            int lastItemPos = 0;
            int m_X = aStartPoint.x;
            int m_Y = aStartPoint.y;
            fastStack[lastItemPos] = m_X;
            fastStack[lastItemPos + szofint] = m_Y;
            lastItemPos += stackofSize;
            int h = aSize.height;
            int w = aSize.width;
            while(lastItemPos != firstItemPos) 
            {
                // A seed already filled through another run, or one that never held the target
                // colour, fills nothing: the left walk and the fill loop both stop at once.
                int x = fastStack[firstItemPos];
                int y1 = fastStack[firstItemPos + szofint];
                firstItemPos += stackofSize;
                boolean spanRight = false;
                boolean spanLeft = false;
                // The run is filled from its left end, so pixels left of the seed column are
                // filled too.
                while(y1 > 0 && aImage[x][y1] == aTargetColor && aImage[x][y1 - 1] == aTargetColor)
                    y1--;
                // For row values T T T X T with the seed at column 2, the walk stops at column 0
                // and columns 0..2 are filled; column 4 waits for a seed from a neighbouring row.
                for(int y = y1; y < w && aImage[x][y] == aTargetColor; y++)
                {
                    aImage[x][y] = aReplacementColor;
                    // spanLeft tracks row x-1: one seed is pushed at the first target pixel of
                    // each run there, and the flag clears when that run ends so the next run gets
                    // its own seed.
                    if(!spanLeft && x > 0 && aImage[x - 1][y] == aTargetColor)
                    {
                        fastStack[lastItemPos] = x - 1;
                        fastStack[lastItemPos + szofint] = y;
                        lastItemPos += stackofSize;
                        spanLeft = true;
                    } else
                    if(spanLeft && x > 0 && aImage[x - 1][y] != aTargetColor)
                        spanLeft = false;
                    // spanRight does the same for row x+1; the continue only skips the reset test,
                    // which cannot apply in the step that just set the flag.
                    if(!spanRight && x < h - 1 && aImage[x + 1][y] == aTargetColor)
                    {
                        fastStack[lastItemPos] = x + 1;
                        fastStack[lastItemPos + szofint] = y;
                        lastItemPos += stackofSize;
                        spanRight = true;
                        continue;
                    }
                    if(spanRight && x < h - 1 && aImage[x + 1][y] != aTargetColor)
                        spanRight = false;
                }

            }
        }
    }

    /**
     * Maps aMin to 0 and aMax to 255 linearly, in place: with aMin 10 and aMax 60, a = 5.1 and b =
     * -51, so 35 becomes 127.5. Equal bounds leave the image unchanged, avoiding a division by
     * zero; aMin above aMax inverts the scale.
     */
    public static void equalizationPalleteImage(float aImage[][], Size aSize, float aMin, float aMax)
    {
        if(aMin != aMax)
        {
            float a = 255F / (aMax - aMin);
            float b = (-255F * aMin) / (aMax - aMin);
            int ver = aSize.height;
            int hor = aSize.width;
            for(int i = 0; i < ver; i++)
                ArrayUtils.vsmsa(aImage[i], aImage[i], a, b, hor);

        }
    }

    /**
     * Scans column by column from aStartPoint, and down the rows within each column, for a
     * background pixel (aFonVal) whose lower neighbour is object (aObjVal), returning that
     * background pixel or null. ver is height-1 so the i+1 lookup stays inside the array.
     */
    public static Point getBorderContourPointOnImage(short aImage[][], Size aSize, Point aStartPoint, short aObjVal, short aFonVal)
    {
        int ver = aSize.height - 1;
        int hor = aSize.width;
        int startX = aStartPoint.x;
        int startY = aStartPoint.y;
        Point result = null;
        for(int j = startY; j < hor; j++)
        {
            for(int i = startX; i < ver; i++)
                if(aImage[i][j] == aFonVal && aImage[i + 1][j] == aObjVal)
                {
                    result = new Point(i, j);
                    return result;
                }

            // Only the first column starts at aStartPoint.x; later columns start at row 0, so a
            // caller can continue a search from a point found earlier.
            startX = 0;
        }

        return result;
    }

    /**
     * Same column-major search, arguments and result as getBorderContourPointOnImage.
     */
    public static Point getBorderContourPointOnUIntImage(short aImage[][], Size aSize, Point aStartPoint, short aObjVal, short aFonVal)
    {
        int ver = aSize.height - 1;
        int hor = aSize.width;
        int startX = aStartPoint.x;
        int startY = aStartPoint.y;
        Point result = null;
        for(int j = startY; j < hor; j++)
        {
            for(int i = startX; i < ver; i++)
                if(aImage[i][j] == aFonVal && aImage[i + 1][j] == aObjVal)
                {
                    result = new Point(i, j);
                    return result;
                }

            startX = 0;
        }

        return result;
    }

    /**
     * Same search, limited to columns below width/2 + 5; for width 100 that is columns 0..54.
     */
    public static Point getSpecBorderContourPointOnImage(short aImage[][], Size aSize, Point aStartPoint, short aObjVal, short aFonVal)
    {
        int ver = aSize.height - 1;
        int hor = aSize.width / 2 + 5;
        int startX = aStartPoint.x;
        int startY = aStartPoint.y;
        Point result = null;
        for(int j = startY; j < hor; j++)
        {
            for(int i = startX; i < ver; i++)
                if(aImage[i][j] == aFonVal && aImage[i + 1][j] == aObjVal)
                {
                    result = new Point(i, j);
                    return result;
                }

            startX = 0;
        }

        return result;
    }

    /**
     * Collects the distinct marker arrays of labelled pixels whose right neighbour in aImage is 0.
     * List.contains compares int[] with equals, which for arrays is identity, so one marker array
     * shared by many pixels is added once, while two arrays with equal contents are both kept. hor
     * is width-1 so j+1 stays in range.
     */
    List<int[]> getSpecialIndexSet(short aImage[][], Size aSize, int aMarkerImage[][][])
    {
        int ver = aSize.height;
        int hor = aSize.width - 1;
        List<int[]> result = new ArrayList<>();
        for(int i = 0; i < ver; i++)
        {
            for(int j = 0; j < hor; j++)
                if(aMarkerImage[i][j] != null && aImage[i][j + 1] == 0)
                {
                    int num[] = aMarkerImage[i][j];
                    if(!result.contains(num))
                        result.add(num);
                }

        }

        return result;
    }

    /**
     * Searches column-major for an aFonVal pixel directly above a pixel that has a marker. On a
     * hit that marker array is removed from aSpecSet by identity, as getSpecialIndexSet added it,
     * and the upper pixel is returned; a marker not in the set leaves the set unchanged. Returns
     * null when no such pair exists.
     */
    public static Point getBorderContourPointOnImage(short aImage[][], Size aSize, Point aStartPoint, List<int[]> aSpecSet, int aMarkerImage[][][], short aFonVal)
    {
        int ver = aSize.height - 1;
        int hor = aSize.width;
        int startX = aStartPoint.x;
        Point result = null;
        for(int j = aStartPoint.y; j < hor; j++)
        {
            for(int i = startX; i < ver; i++)
                if(aImage[i][j] == aFonVal && aMarkerImage[i + 1][j] != null)
                {
                    result = new Point(i, j);
                    aSpecSet.remove(aMarkerImage[i + 1][j]);
                    return result;
                }

            startX = 0;
        }

        return result;
    }

    /**
     * Traces the 8-connected boundary of the object below aStartPoint, keeping l on an object
     * pixel (equal to aVal) and r on a non-object pixel, with the two always 8-adjacent.
     * aStartPoint must be non-object with an object pixel at x+1, as the border searches return.
     * Every object probe is appended, so the list holds boundary pixels in tracing order and can
     * repeat a pixel. Nothing checks bounds: the object must stay clear of the array edge, or a
     * probe throws ArrayIndexOutOfBoundsException.
     */
    public static ArrayList<Point> getContourOnImage(short aImage[][], Point aStartPoint, short aVal)
    {
        int lStartX = aStartPoint.x + 1;
        int lStartY = aStartPoint.y;
        int rStartX = aStartPoint.x;
        int rStartY = lStartY;
        int lPointX = lStartX;
        int lPointY = lStartY;
        int rPointX = rStartX;
        int rPointY = rStartY;
        ArrayList<Point> result = new ArrayList<>();
        do
        {
            // next probe point from the current left (object) / right (background) pair
            int tPointX;
            int tPointY;
            // With d = r - l, a side-by-side pair probes t = r + (-d.y, d.x), the neighbour of r
            // that is diagonal to l. From the start pair l = (5,3), r = (4,3), d is (-1,0) and the
            // probe is (4,2).
            if(lPointY == rPointY || lPointX == rPointX)
            {
                int x = rPointY - lPointY;
                tPointX = rPointX - x;
                int y = rPointX - lPointX;
                tPointY = rPointY + y;
            } else
            {
                // A diagonal pair probes the pixel adjacent to both: for l = (0,0), r = (1,1), tX
                // = (0+1-1+0)/2 = 0 and tY = (0+1+1-0)/2 = 1, giving (0,1). Both sums are even for
                // a diagonal pair, so the division is exact.
                int xsum = (lPointX + rPointX) - rPointY + lPointY;
                tPointX = xsum / 2;
                int ysum = (lPointY + rPointY) + rPointX - lPointX;
                tPointY = ysum / 2;
            }
            // Moving l onto an object probe or r onto a background probe keeps the pair adjacent
            // and turns along the boundary by one step; the loop ends when both are back on their
            // starting pixels.
            if(aImage[tPointX][tPointY] == aVal)
            {
                lPointX = tPointX;
                lPointY = tPointY;
                Point pp = new Point(lPointX, lPointY);
                result.add(pp);
            } else
            {
                rPointX = tPointX;
                rPointY = tPointY;
            }
        } while(lStartX != lPointX || lStartY != lPointY || rStartX != rPointX || rStartY != rPointY);
        return result;
    }

    /**
     * Same trace, storing points in aContour's arrays, which must hold maxLength entries. Index 0
     * holds the start object pixel and the trace stops once maxLength points are stored. The start
     * is appended again only when count is below maxLength-1: with maxLength 100, a trace ending
     * at count 41 gets length 42, while one reaching 99 gets no closing point.
     */
    public static void getContourOnImage(short aImage[][], Point aStartPoint, short aVal, Contour aContour)
    {
        int lStartX = aStartPoint.x + 1;
        int lStartY = aStartPoint.y;
        int rStartX = aStartPoint.x;
        int rStartY = lStartY;
        int lPointX = lStartX;
        int lPointY = lStartY;
        int rPointX = rStartX;
        int rPointY = rStartY;
        int max_length = aContour.maxLength;
        int xcoord[] = aContour.contourX;
        int ycoord[] = aContour.contourY;
        xcoord[0] = lStartX;
        ycoord[0] = lStartY;
        int count = 1;
        do
        {
            int tPointX;
            int tPointY;
            if(lPointY == rPointY || lPointX == rPointX)
            {
                int x = rPointY - lPointY;
                tPointX = rPointX - x;
                int y = rPointX - lPointX;
                tPointY = rPointY + y;
            } else
            {
                int xsum = (lPointX + rPointX) - rPointY + lPointY;
                tPointX = xsum / 2;
                int ysum = (lPointY + rPointY) + rPointX - lPointX;
                tPointY = ysum / 2;
            }
            if(aImage[tPointX][tPointY] == aVal)
            {
                lPointX = tPointX;
                lPointY = tPointY;
                xcoord[count] = lPointX;
                ycoord[count] = lPointY;
                count++;
                if(count >= max_length)
                    break;
            } else
            {
                rPointX = tPointX;
                rPointY = tPointY;
            }
        } while(lStartX != lPointX || lStartY != lPointY || rStartX != rPointX || rStartY != rPointY);
        if(count < max_length - 1)
        {
            xcoord[count] = lStartX;
            ycoord[count] = lStartY;
            count++;
        }
        aContour.length = count;
    }

    /**
     * A pixel counts as object when its marker is the very same int[] as the start pixel's at x+1;
     * == compares references, so null pixels and other labels act as background. Storage and
     * closing follow the Contour overload above.
     */
    public static void getContourOnImage(int aMarkerImage[][][], Point aStartPoint, Contour aContour)
    {
        int lStartX = aStartPoint.x + 1;
        int lStartY = aStartPoint.y;
        int aVal[] = aMarkerImage[lStartX][lStartY];
        int rStartX = aStartPoint.x;
        int rStartY = lStartY;
        int lPointX = lStartX;
        int lPointY = lStartY;
        int rPointX = rStartX;
        int rPointY = rStartY;
        int max_length = aContour.maxLength;
        int xcoord[] = aContour.contourX;
        int ycoord[] = aContour.contourY;
        xcoord[0] = lStartX;
        ycoord[0] = lStartY;
        int count = 1;
        do
        {
            int tPointX;
            int tPointY;
            if(lPointY == rPointY || lPointX == rPointX)
            {
                int x = rPointY - lPointY;
                tPointX = rPointX - x;
                int y = rPointX - lPointX;
                tPointY = rPointY + y;
            } else
            {
                int xsum = (lPointX + rPointX) - rPointY + lPointY;
                tPointX = xsum / 2;
                int ysum = (lPointY + rPointY) + rPointX - lPointX;
                tPointY = ysum / 2;
            }
            if(aMarkerImage[tPointX][tPointY] == aVal)
            {
                lPointX = tPointX;
                lPointY = tPointY;
                xcoord[count] = lPointX;
                ycoord[count] = lPointY;
                count++;
                if(count >= max_length)
                    break;
            } else
            {
                rPointX = tPointX;
                rPointY = tPointY;
            }
        } while(lStartX != lPointX || lStartY != lPointY || rStartX != rPointX || rStartY != rPointY);
        if(count < max_length - 1)
        {
            xcoord[count] = lStartX;
            ycoord[count] = lStartY;
            count++;
        }
        aContour.length = count;
    }

    /**
     * Same trace on an int image, where any nonzero value is object, using mutable Point objects
     * for l, r and the probe.
     */
    public static ArrayList<Point> getContourOnUIntImage(int aImage[][], Point aStartPoint)
    {
        Point lStart = new Point(aStartPoint.x + 1, aStartPoint.y);
        Point rStart = new Point(aStartPoint.x, aStartPoint.y);
        Point lPoint = new Point(lStart.x, lStart.y);
        Point rPoint = new Point(rStart.x, rStart.y);
        Point tPoint = new Point(0, 0);
        ArrayList<Point> result = new ArrayList<>();
        do
        {
            if(lPoint.y == rPoint.y || lPoint.x == rPoint.x)
            {
                int x = rPoint.y - lPoint.y;
                tPoint.setX(rPoint.x - x);
                int y = rPoint.x - lPoint.x;
                tPoint.setY(rPoint.y + y);
            } else
            {
                int xsum = (lPoint.x + rPoint.x) - rPoint.y + lPoint.y;
                tPoint.setX(xsum / 2);
                int ysum = (lPoint.y + rPoint.y) + rPoint.x - lPoint.x;
                tPoint.setY(ysum / 2);
            }
            if(aImage[tPoint.x][tPoint.y] != 0)
            {
                lPoint.setX(tPoint.x);
                lPoint.setY(tPoint.y);
                // A copy is stored because lPoint is updated through setX and setY on every object
                // step.
                Point pp = new Point(lPoint.x, lPoint.y);
                result.add(pp);
            } else
            {
                rPoint.setX(tPoint.x);
                rPoint.setY(tPoint.y);
            }
        } while(lStart.x != lPoint.x || lStart.y != lPoint.y || rStart.x != rPoint.x || rStart.y != rPoint.y);
        return result;
    }

    /**
     * Picks a threshold by Otsu's method over masked pixels and rewrites aMask in place: masked
     * pixels below the threshold become 255, all others 0. Returns true when at least one pixel is
     * set; with no masked pixel it returns false and leaves aMask unchanged.
     */
    public static boolean binarizationOtsuAlg(float aImage[][], short aMask[][], Size aSize)
    {
        boolean result = false;
        int hist[] = new int[256];
        double cnvhist[] = new double[256];
        for(int i = 0; i < hist.length; i++)
            hist[i] = 0;

        int ver = aSize.height;
        int hor = aSize.width;
        for(int i = 0; i < ver; i++)
        {
            for(int j = 0; j < hor; j++)
                if(aMask[i][j] > 0)
                {
                    // Math.rint rounds ties to even (12.5 gives 12); values are clamped to 0..255
                    // before indexing.
                    double buf = Math.rint(aImage[i][j]);
                    if(buf > 255D)
                        buf = 255D;
                    if(buf < 0.0D)
                        buf = 0.0D;
                    hist[(int)buf]++;
                }

        }

        // smoothed histogram
        cnvhist[0] = hist[0];
        // Bins 0 and 255 are copied unsmoothed; bins 1..254 get three-bin averages.
        cnvhist[255] = hist[255];
        double sum = 0.0D;
        for(int i = 1; i < 255; i++)
        {
            cnvhist[i] = (hist[i - 1] + hist[i] + hist[i + 1]) / 3D;
            sum += cnvhist[i];
        }

        // sum covers bins 1..254 only, but bins 0 and 255 spill into bins 1 and 254, so it is zero
        // only when no pixel was masked.
        if(sum == 0.0D)
            return result;
        for(int i = 0; i < 256; i++)
        {
            // Empty bins get 1e-16 so q1 is positive from the first step and mu1 /= q1 never
            // divides by zero.
            if(cnvhist[i] <= 0.0D)
                cnvhist[i] = 1e-16D;
            cnvhist[i] /= sum;
        }

        double mu = 0.0D;
        // Bin k is weighted by k+1 here and in mu1, so the means use a 1-based scale, matching the
        // threshold t+1.
        for(int t = 1; t < 256; t++)
            mu += (double)t * cnvhist[t - 1];

        double maxVal = -1D;
        double mu1 = 0.0D;
        double q1 = 0.0D;
        int trhs = 0;
        for(int t = 1; t < 255; t++)
        {
            // mu1 and q1 are the running mean and weight of the lower class built from bins 1..t,
            // and mu2 is the upper class mean recovered from mu. val is the between-class
            // variance; the strict test keeps the first t that reaches the maximum.
            mu1 = q1 * mu1 + (double)(t + 1) * cnvhist[t];
            q1 += cnvhist[t];
            mu1 /= q1;
            double mu2 = (mu - q1 * mu1) / (1.0D - q1);
            double val = (1.0D - q1) * q1 * Math.pow(mu1 - mu2, 2D);
            if(val > maxVal)
            {
                maxVal = val;
                trhs = t + 1;
            }
        }

        for(int i = 0; i < ver; i++)
        {
            for(int j = 0; j < hor; j++)
            {
                // The threshold test uses the unrounded float value.
                aMask[i][j] = (short)(aMask[i][j] > 0 ? aImage[i][j] < trhs ? 255 : 0 : 0);
                if(!result && aMask[i][j] > 0)
                    result = true;
            }

        }

        return result;
    }

    /**
     * Same threshold search, but the 0/1 result is written into aImage while aMask is only read;
     * with no masked pixel it returns before touching aImage.
     */
    public static void binarizationOtsuAlg(float aImage[][], boolean aMask[][], Size aSize)
    {
        int hist[] = new int[256];
        double cnvhist[] = new double[256];
        for(int i = 0; i < hist.length; i++)
            hist[i] = 0;

        int ver = aSize.height;
        int hor = aSize.width;
        for(int i = 0; i < ver; i++)
        {
            for(int j = 0; j < hor; j++)
                if(aMask[i][j])
                {
                    double buf = Math.rint(aImage[i][j]);
                    if(buf > 255D)
                        buf = 255D;
                    if(buf < 0.0D)
                        buf = 0.0D;
                    hist[(int)buf]++;
                }

        }

        cnvhist[0] = hist[0];
        cnvhist[255] = hist[255];
        double sum = 0.0D;
        for(int i = 1; i < 255; i++)
        {
            cnvhist[i] = (hist[i - 1] + hist[i] + hist[i + 1]) / 3D;
            sum += cnvhist[i];
        }

        if(sum == 0.0D)
            return;
        for(int i = 0; i < 256; i++)
        {
            if(cnvhist[i] <= 0.0D)
                cnvhist[i] = 1e-16D;
            cnvhist[i] /= sum;
        }

        double mu = 0.0D;
        for(int t = 1; t <= 256; t++)
            mu += (double)t * cnvhist[t - 1];

        double maxVal = -1D;
        double mu1 = 0.0D;
        double q1 = 0.0D;
        int trhs = 0;
        for(int t = 1; t < 254; t++)
        {
            mu1 = q1 * mu1 + (double)(t + 1) * cnvhist[t];
            q1 += cnvhist[t];
            mu1 /= q1;
            double mu2 = (mu - q1 * mu1) / (1.0D - q1);
            double val = (1.0D - q1) * q1 * Math.pow(mu1 - mu2, 2D);
            if(val > maxVal)
            {
                maxVal = val;
                trhs = t + 1;
            }
        }

        for(int i = 0; i < ver; i++)
        {
            for(int j = 0; j < hor; j++)
                aImage[i][j] = aMask[i][j] ? aImage[i][j] < trhs ? 1.0F : 0.0F : 0.0F;

        }

    }

    /**
     * Marks masked pixels at least 0.2 standard deviations below the mean as 1 and everything else
     * 0, in place. The equalization runs over every pixel, masked or not, so that scale comes from
     * the whole image.
     */
    public static void binarizationMeanAlgImage(float aImage[][], boolean aMask[][], Size aSize)
    {
        equalizationContrastImage(aImage, aSize);
        int ver = aSize.height;
        int hor = aSize.width;
        for(int i = 0; i < ver; i++)
        {
            for(int j = 0; j < hor; j++)
                if(aMask[i][j])
                {
                    if(aImage[i][j] <= -0.2F)
                        aImage[i][j] = 1.0F;
                    else
                        aImage[i][j] = 0.0F;
                } else
                {
                    aImage[i][j] = 0.0F;
                }

        }

    }

    /**
     * After contrast equalization, a masked pixel becomes 1 when its value is at most 0.8 times
     * the mean of a window of up to (2*aHalfSize+1) squared pixels around it, found in constant
     * time from a summed-area table, and 0 otherwise.
     */
    public void binarizationAdoptiveMean(float aImage[][], boolean aMask[][], Size aSize, int aHalfSize)
    {
        float integralImage[][] = ArrayUtils.allocateFloat(aSize);
        int ver = aSize.height - 1;
        int hor = aSize.width - 1;
        equalizationContrastImage(aImage, aSize);
        // integralImage[i][j] holds the sum over rows 1..i and columns 1..j while that whole area
        // is masked; an unmasked pixel stores 0, and the corner mask checks below decide whether
        // the table is used. Row 0 and column 0 are never written, so they keep what
        // ArrayUtils.allocateFloat returned.
        for(int i = 1; i < ver; i++)
        {
            int im1 = i - 1;
            float SUM = 0.0F;
            for(int j = 1; j < hor; j++)
                if(aMask[i][j])
                {
                    SUM += aImage[i][j];
                    integralImage[i][j] = integralImage[im1][j] + SUM;
                } else
                {
                    integralImage[i][j] = 0.0F;
                    aImage[i][j] = 0.0F;
                }

        }

        int wd2 = aHalfSize;
        float coef = 0.8F;
        // Rows 0 and height-1 and columns 0 and width-1 lie outside both passes and keep their
        // equalized values.
        for(int i = 1; i < ver; i++)
        {
            for(int j = 1; j < hor; j++)
                if(aMask[i][j])
                {
                    // Near an edge the window is cut: for aHalfSize 5 at row 3, column 50 of a
                    // large image, rows 1..8 and columns 45..55 give 8*11 = 88 cells.
                    int x1 = i - wd2;
                    if(x1 < 1)
                        x1 = 1;
                    int x2 = i + wd2;
                    // The window is clamped to rows 1..ver-1 and columns 1..hor-1, where ver =
                    // height-1 and hor = width-1, the part of the integral image the first pass
                    // fills.
                    if(x2 > ver - 1)
                        x2 = ver - 1;
                    int y1 = j - wd2;
                    if(y1 < 1)
                        y1 = 1;
                    int y2 = j + wd2;
                    if(y2 > hor - 1)
                        y2 = hor - 1;
                    // The box sum covers (x2-x1+1)*(y2-y1+1) cells. For aHalfSize 5 away from the
                    // edges, that is 11*11 cells.
                    float wpow2 = (x2 - x1 + 1) * (y2 - y1 + 1);
                    if(aMask[x1][y1] && aMask[x2][y1 - 1] && aMask[x1 - 1][y2] && aMask[x1 - 1][y1 - 1])
                    {
                        // The four-corner lookup gives the window sum, and dividing by wpow2 turns
                        // it into the mean.
                        float sum = (integralImage[x2][y2] - integralImage[x2][y1 - 1] - integralImage[x1 - 1][y2] + integralImage[x1 - 1][y1 - 1]) / wpow2;
                        // Values are zero-mean after equalization, so the local mean can be
                        // negative; 0.8 times a negative mean lies above it, which lowers the cut
                        // toward zero.
                        if(aImage[i][j] <= coef * sum)
                            aImage[i][j] = 1.0F;
                        else
                            aImage[i][j] = 0.0F;
                    } else
                    {
                        aImage[i][j] = 0.0F;
                    }
                } else
                {
                    aImage[i][j] = 0.0F;
                }

        }

    }

    /**
     * Writes aValue at the first aContour.length points, indexing [x][y] as the tracers store
     * them; the closing repeat of the start point just writes the same pixel again.
     */
    public static void DrowC(Contour aContour, short aImage[][], short aValue)
    {
        int length = aContour.length;
        int xContour[] = aContour.contourX;
        int yContour[] = aContour.contourY;
        for(int i = 0; i < length; i++)
            aImage[xContour[i]][yContour[i]] = aValue;

    }
}
