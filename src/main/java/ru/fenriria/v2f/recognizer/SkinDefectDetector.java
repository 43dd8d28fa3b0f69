/*
 * Locates the largest skin-coloured region in an RGB image and returns points sampled along its
 * outline. findArea drives the path. prepareImage builds a smoothed CbCr skin map with
 * generateSkinMap, passes it with the green channel to Otsu binarization, and applies an erosion
 * followed by a dilation. extractAreas then labels connected regions into a second image and picks
 * the biggest one whose boundary tally is large enough, and that label's outline is traced and
 * thinned to evenly spaced points. prepareImage sets the rgb field to null, so findArea can run
 * once per instance and getRgb returns null afterwards.
 */
package ru.fenriria.v2f.recognizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.fenriria.v2f.recognizer.shapes.Point;
import ru.fenriria.v2f.recognizer.shapes.Size;

public class SkinDefectDetector {

  /**
   * Summary of one labelled region: its label, pixel count (m_Square), boundary-pixel tally
   * (m_Perimeter) and the point stored when the label was opened.
   */
  public static final class AreaParams {

    int     m_Index;
    int     m_Perimeter;
    int     m_Square;
    Point m_StartPoint;
  }
  /**
   * Label 0 is background, so labels 1 to 4999 can be opened; needing more makes extractAreas
   * return null.
   */
  public static final int MAX_AREA_COUNT     = 5000;
  private static final int OTSU_FILTER_COUNT = 1;

  /**
   * Mutable int holder. Many pixels share one instance, so relabelling a whole region in a merge
   * is a write to the holder, not a pass over the image.
   */
  private static class Int {

     public int value;

     public Int( int value )
     {
        this.value = value;
     }

     public static Int make( int value )
     {
        Int res = new Int( value );
        return res;
     }
  }

  private RGBImage rgb;

  public SkinDefectDetector(RGBImage rgb) 
  { 
    this.rgb = rgb; 
  }

  public RGBImage getRgb()
  {
    return rgb;
  }
  
  /**
   * Returns null when no pixel is skin-coloured or when the Otsu or dilation step reports failure.
   * Otherwise it returns the generateSkinMap array, which the dilation overwrites in place.
   */
  private short[][] prepareImage()
  {
    Size size = rgb.getSize();

    short[][] skinImage = generateSkinMap(rgb);
    
    if (skinImage == null)  {
      return null;
    }
    
    float[][] green = rgb.getGreen();
    rgb = null;

    for (int i = 0; i < OTSU_FILTER_COUNT; i++) {
      if (!ImageSimpleOperations.binarizationOtsuAlg(green, skinImage, size)) {
        return null;
      }
    }
    
    green = null;
    
    short[][] result = ArrayUtils.allocateShort(size);

    // Opening: the erosion into result drops isolated noise pixels, and the dilation of result
    // back into skinImage restores what is left.
    ImageSimpleOperations.errodeImage(skinImage, size, result);
    if (!ImageSimpleOperations.dilatationImage(result, size, skinImage)) {
      return null;
    }
    
    return skinImage;
  }
  
  /**
   * Returns null when preparation fails, when labelling overflows, when no region's tally exceeds
   * 100, or when the region fails the compactness test. Returns an empty list when its outline has
   * fewer than 16 points.
   */
  public List<Point> findArea() {
    Size size = rgb.getSize();
    short[][] preparedImage = prepareImage(); // генер карту
    if (preparedImage == null) { 
    	return null; 
    }
    
    // выделение объектов на карте
    short[][] markedImage = ArrayUtils.allocateShort(size);
    AreaParams maxArea = extractAreas(preparedImage, size, markedImage);
    if (maxArea == null) {
    	return null;
    }
    // Rejects spread-out regions. Example: 500 pixels with a tally of 2000 gives 500 / 4,000,000 =
    // 0.000125, which is rejected; 5000 pixels with a tally of 1000 gives 0.005, which is kept.
    if (maxArea.m_Square / (Math.pow(maxArea.m_Perimeter, 2))  < 0.0002) {
			return null;
    }    
    Point searchStart = new Point(0,0);
    Point startPoint = ImageSimpleOperations.getBorderContourPointOnUIntImage(markedImage, size, searchStart, (short) maxArea.m_Index, (short) 0);
    List<Point> perim = ImageSimpleOperations.getContourOnImage(markedImage, startPoint, (short) maxArea.m_Index);
    
    List<Point> result = new ArrayList<Point>(16);
    int length = perim.size();
    int step = length / 16; // возвращаем из периметра не менее 16 равномерно взятых точек
    if (step == 0) {
    	return Collections.emptyList();
    }
    // c counts from 1 and a point is kept when c is a multiple of step, so floor(length / step)
    // points are returned. Example: 100 points give step 6 and counts 6, 12, ..., 96, which is 16
    // points; 40 points give step 2 and 20 points.
    int c = 0;
    for (Point point : perim) {
    	c++;
    	if (c % step > 0) {
    		continue;
    	}
    	result.add(point);
    }
    return result;
  }

  /**
   * Pixels in a 2-pixel frame are never written, because their 5x5 neighbourhood would leave the
   * image.
   */
  public short[][] generateSkinMap(RGBImage rgb)
  {
    Size size = rgb.getSize();
    short[][] result = ArrayUtils.allocateShort(size);

    float[][] red = rgb.getRed();
    float[][] green = rgb.getGreen();
    float[][] blue = rgb.getBlue();

    float r;
    float g;
    float b;
    float cr;
    float cb;

    int i = 0, j = 0, ip1, jp1, ip2, jp2, im1, jm1, im2, jm2;
    final int newWidth = size.width - 2;
    final int newHeight = size.height - 2;

    boolean hasSkin = false;
    
    for (i = 2; i < newHeight; ++i) {
      ip2 = i + 2;
      im2 = i - 2;
      ip1 = i + 1;
      im1 = i - 1;
      for (j = 2; j < newWidth; ++j) {
        jp2 = j + 2;
        jm2 = j - 2;
        jp1 = j + 1;
        jm1 = j - 1;

        // Each channel goes through a symmetric 5x5 kernel whose weights sum to about 1 (0.0943396
        // + 4*0.0754717 + 4*0.0314465 + 4*0.0566038 + 8*0.0251572 + 4*0.0125786 ≈ 1.0). Dividing
        // by 255 maps input in the range 0..255 to about 0..1.
        r = (float) (0.0943396f * red[i][j] + 0.0754717f
            * (red[i][jp1] + red[i][jm1] + red[ip1][j] + red[im1][j]) + 0.0314465f
            * (red[i][jp2] + red[i][jm2] + red[ip2][j] + red[im2][j]) + 0.0566038f
            * (red[ip1][jp1] + red[im1][jp1] + red[ip1][jm1] + red[im1][jm1]) + 0.0251572f
            * (red[ip2][jp1] + red[ip1][jp2] + red[im2][jp1] + red[im1][jp2]
                + red[im2][jm1] + red[im1][jm2] + red[ip2][jm1] + red[ip1][jm2]) + 0.0125786f
            * (red[ip2][jp2] + red[im2][jp2] + red[ip2][jm2] + red[im2][jm2])) / 255.0f;

        g = (float) (0.0943396f * green[i][j] + 0.0754717f
            * (green[i][jp1] + green[i][jm1] + green[ip1][j] + green[im1][j]) + 0.0314465f
            * (green[i][jp2] + green[i][jm2] + green[ip2][j] + green[im2][j]) + 0.0566038f
            * (green[ip1][jp1] + green[im1][jp1] + green[ip1][jm1] + green[im1][jm1]) + 0.0251572f
            * (green[ip2][jp1] + green[ip1][jp2] + green[im2][jp1] + green[im1][jp2]
                + green[im2][jm1] + green[im1][jm2] + green[ip2][jm1] + green[ip1][jm2]) + 0.0125786f
            * (green[ip2][jp2] + green[im2][jp2] + green[ip2][jm2] + green[im2][jm2])) / 255.0f;

        b = (float) (0.0943396f * blue[i][j] + 0.0754717f
            * (blue[i][jp1] + blue[i][jm1] + blue[ip1][j] + blue[im1][j]) + 0.0314465f
            * (blue[i][jp2] + blue[i][jm2] + blue[ip2][j] + blue[im2][j]) + 0.0566038f
            * (blue[ip1][jp1] + blue[im1][jp1] + blue[ip1][jm1] + blue[im1][jm1]) + 0.0251572f
            * (blue[ip2][jp1] + blue[ip1][jp2] + blue[im2][jp1] + blue[im1][jp2]
                + blue[im2][jm1] + blue[im1][jm2] + blue[ip2][jm1] + blue[ip1][jm2]) + 0.0125786f
            * (blue[ip2][jp2] + blue[im2][jp2] + blue[ip2][jm2] + blue[im2][jm2])) / 255.0f;

        // BT.601 RGB to Cb/Cr on inputs in the range 0..1. The r, g and b coefficients of each row
        // sum to 0, so any grey pixel gives cb = cr = 128. A cr of 128 is below 133, so grey is
        // never marked as skin.
        cb = 128.0f - 37.797f * r - 74.203f * g + 112.0f * b;
        cr = 128.0f + 112.0f * r - 93.786f * g - 18.214f * b;

        if ((77.0f <= cb) && (cb <= 127.0f) && (133.0f <= cr) && (cr <= 173.0f)) {
          result[i][j] = 255;
          if (!hasSkin)
            hasSkin = true;// проверяем, что на картинке вообще есть кожа
        }
        else
          result[i][j] = 0;

      }
    }

    if (!hasSkin)
      result = null;
    return result;
  }
  
  /**
   * Single-pass labelling over left and upper neighbours. It writes every pixel's final label to
   * aResultImage and returns the region with the most pixels among those whose tally exceeds 100,
   * the first one on ties. It returns null when there is no such region or when labels run out.
   */
  public AreaParams extractAreas( short[][] aBinaryImage, 
                                  Size aSize, 
                                  short[][] aResultImage )
   {
      int ver = aSize.height;
      int hor = aSize.width;
      int m = ver - 1;
      int n = hor - 1;

      Int[] indexes = new Int[MAX_AREA_COUNT];
      for( int i = 0; i < MAX_AREA_COUNT; i++ ) {
         indexes[i] = Int.make( i );
      }

      // Foreground pixels start on the holder indexes[1] and background pixels on indexes[0];
      // labels are always read through .value.
      Int[][] objects = new Int[ver][hor];
      for( int i = 0; i < ver; ++i ) {
         for( int j = 0; j < hor; ++j ) {
            objects[i][j] = aBinaryImage[i][j] > 0 ? indexes[1] : indexes[0];
         }
      }
      int cur = 0;
      int leftLabel = 0;
      int upLabel = 0;
      int[] squares = new int[MAX_AREA_COUNT];
      int[] perimetrs = new int[MAX_AREA_COUNT];
      Point[] objectStarts = new Point[MAX_AREA_COUNT];

      for( int i = 0; i < ver; ++i ) {
         for( int j = 0; j < hor; ++j ) {

            // Column 0 and row 0 have no left or upper neighbour.
            leftLabel = j - 1 < 0 ? 0 : objects[i][j - 1].value;
            upLabel = i - 1 < 0 ? 0 : objects[i - 1][j].value;

            if( objects[i][j].value == 0 ) {
               continue;
            }

            // A pixel with no labelled left or upper neighbour opens a new label. A pixel with
            // exactly one labelled neighbour joins that label and also counts as a boundary pixel.
            if( leftLabel == 0 && upLabel == 0 ) {
               cur++;
               if( cur > MAX_AREA_COUNT - 1 ) {
                  return null;
               }
               objects[i][j] = indexes[cur];
               squares[cur] = 1;
               perimetrs[cur] = 1;
               objectStarts[cur] = new Point( i - 1 <= 0 ? 1 : i - 1, j );
            }
            else if( leftLabel != 0 && upLabel == 0 ) {
               objects[i][j] = indexes[leftLabel];
               squares[leftLabel]++;
               perimetrs[leftLabel]++;
            }
            else if( leftLabel == 0 && upLabel != 0 ) {
               objects[i][j] = indexes[upLabel];
               squares[upLabel]++;
               perimetrs[upLabel]++;
            }
            else if( leftLabel != 0 && upLabel != 0 ) {
               // The pixel counts toward leftLabel. If the labels differ, upLabel's totals then
               // move into leftLabel.
               squares[leftLabel]++;

               if( leftLabel == upLabel ) {
                  objects[i][j] = indexes[leftLabel];
               }
               else {
                  // слияние областей: метка upLabel заменяется на leftLabel
                  objects[i][j] = indexes[leftLabel];
                  // Every holder with the value upLabel, indexes[upLabel] among them, is moved to
                  // leftLabel in place, so the pixels that share them see the new label and
                  // chains from earlier merges stay consistent.
                  for( int po = 0; po <= cur; po++ ) {
                     if( indexes[po].value == upLabel ) {
                        indexes[po].value = leftLabel;
                     }
                  }
                  squares[leftLabel] += squares[upLabel];
                  squares[upLabel] = 0;
                  perimetrs[leftLabel] += perimetrs[upLabel];
                  perimetrs[upLabel] = 0;
               }
               // The right and lower neighbours decide the tally here. Each foreground pixel
               // therefore adds 1 exactly when one of its four neighbours reads 0 or lies outside
               // the image.
               int label = objects[i][j].value;
               leftLabel = j + 1 > n ? 0 : objects[i][j + 1].value;
               upLabel = i + 1 > m ? 0 : objects[i + 1][j].value;
               if( leftLabel == 0 && upLabel == 0 ) {
                  perimetrs[label]++;
               }
               else if( leftLabel != 0 && upLabel == 0 ) {
                  perimetrs[label]++;
               }
               else if( leftLabel == 0 && upLabel != 0 ) {
                  perimetrs[label]++;
               }
               if( cur > MAX_AREA_COUNT - 1 || leftLabel > MAX_AREA_COUNT - 1 ||
                  label > MAX_AREA_COUNT - 1 || upLabel > MAX_AREA_COUNT - 1 ) {
                  return null;
               }
            }
         }
      }

      List<AreaParams> blobParams = new ArrayList<AreaParams>();
      // Labels merged away have a tally of 0, so they drop out here.
      for (int i = 0; i < MAX_AREA_COUNT; i++) {
      	if (perimetrs[i] > 100) {
      		AreaParams blobParam = new AreaParams();
      		blobParam.m_Index = i;
      		blobParam.m_Perimeter = perimetrs[i];
      		blobParam.m_Square = squares[i];
      		blobParam.m_StartPoint = objectStarts[i];
      		blobParams.add(blobParam);
      	}
      }
      // Values are read through the holders, so merged pixels get their surviving label. The cast
      // to short holds because labels stay below 5000.
      for( int i = 0; i < aSize.height; i++ ) {
         for( int j = 0; j < aSize.width; j++ ) {
            aResultImage[i][j] = (short) objects[i][j].value;
         }
      }
      AreaParams maxArea = null;
      float maxSquare = -1;
      for (AreaParams area : blobParams) {
      	if (area.m_Square > maxSquare) {
      		maxSquare = area.m_Square;
      		maxArea = area;
      	}
      }      
      return maxArea;
   }

}
