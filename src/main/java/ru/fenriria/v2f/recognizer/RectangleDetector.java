/*
 * Finds quadrilaterals in a float image. getRectangles runs ContourDetection with the high and low
 * thresholds and dilates its edge map into dilatedContour. It then calls iterate until no border
 * point is left. Each call traces one contour, erases it, scores every contour point with a corner
 * response built from the detector's gradientX and gradientY, keeps the local maxima as
 * candidates, and adds the largest-perimeter quadrilateral they form. The detector, dilated map,
 * contour buffer, distance matrix and search point are fields reused between calls, so calls on
 * one instance must not overlap.
 */
package ru.fenriria.v2f.recognizer;

import java.util.ArrayList;
import java.util.List;

import ru.fenriria.v2f.recognizer.shapes.Contour;
import ru.fenriria.v2f.recognizer.shapes.Line;
import ru.fenriria.v2f.recognizer.shapes.Point;
import ru.fenriria.v2f.recognizer.shapes.Rectangle;
import ru.fenriria.v2f.recognizer.shapes.Size;

public class RectangleDetector {

   public static final int    DEF_INT_PARAM_TRACK_RECALC_STEP  = 60;
   public static final int    DEF_INT_PARAM_LK_HALF_WINDOW     = 11;
   public static final int    DEF_INT_PARAM_LK_ITERATION_COUNT = 100;
   public static final int    DEF_INT_PARAM_LK_WINDOW          = (DEF_INT_PARAM_LK_HALF_WINDOW * 2) + 1;
   public static final int    DEF_INT_PARAM_LMP1               = 4;
   public static final int    DEF_INT_PARAM_LM                 = 3;
   public static final float  DEF_FLO_PARAM_LK_TRESH           = 0.0005f;
   public static final float  DEF_DOB_LINES_REDCOLOR           = 0.0f;
   public static final float  DEF_DOB_LINES_GREENCOLOR         = 0.5f;
   public static final float  DEF_DOB_LINES_BLUECOLOR          = 0.0f;
   public static final float  DEF_DOB_LINES_ALPHA              = 1.0f;
   public static final float  DEF_DOB_LINES_WIDTH              = 1.0f;
   /**
    * Shortest side, in units of Point.distance, that the quadrilateral search accepts; pairs
    * closer than this are skipped before the intersection test.
    */
   public static final double MIN_LENGTH                       = 20.0;

   int[]                      m_Indexes;

   int[][][]                  m_Objects;
   int[]                      m_FastStack;

   public static final float  DEF_INT_TRESHOLD_LINEAR_MSE      = 2.0f;
   public static final float  DEF_INT_MIN_LENGTH_OF_CONTOUR    = 50.0f;
   public static final float  DEF_INT_MAX_LENGTH_OF_CONTOUR    = 10000.0f;
   public static final int    DEF_INT_HALF_WINDOW_LINEAR_MSE   = 5;

   public static final int    DEF_INT_HALF_WINDOW_EDGE_DETECTOR = 3;
   public static enum ECornerDetector
   {
      ecdHarris,
      ecdTomasi
   };

   ECornerDetector            m_ConerDetectorType;

   public static final int    DEF_INT_MAX_POINT_COUNT          = 5;

   public static final int    DEF_FLO_MIN_LENGTH_OF_SIDE       = 7;
   public static final float  DEF_FLO_MAX_ERROR_ANGLE          = 25.0f;
   public static final float  DEF_FLO_VARIATY                  = 0.5f;

   public static final int    DEF_INT_MAX_PIXELS_LINE_LENGTH   = 100000;

   public static final float  DEF_FLO_TRESHOLD_HIGHT           = 8.0f;
   public static final float  DEF_FLO_TRESHOLD_LOW             = 3.0f;

   Size                       size;

   /**
    * Symmetric table of pairwise candidate distances. iterate has at most 16 candidates when it
    * fills this table: it skips contours with fewer than 4, keeps 4 or 5 as they are and prunes
    * more than 5 down to 16, so 50 rows are enough.
    */
   float[][]                  m_distanceMatrix                 = new float[50][50];

   ContourDetection           contourDetector;

   public short[][]           dilatedContour;
   public Contour             contour;
   /**
    * Set to 8 and 3 in the constructor and passed to ContourDetection on every initContours call.
    */
   float                      thresholdHigh;
   float                      thresholdLow;

   /**
    * Start of the next border search. It begins at (6, 0), and iterate replaces it with each point
    * it finds, so later searches resume from the last found point.
    */
   Point                      bufferPoint;
   Point                      m_StartPointForFill;
   int                        m_HalfWindow;
   int                        m_MaxVerSize;
   int                        m_MaxHorSize;

   public RectangleDetector(Size aSize)
   {
      this.size = new Size(aSize.width, aSize.height);
      dilatedContour = ArrayUtils.allocateShort(aSize);
      thresholdHigh = DEF_FLO_TRESHOLD_HIGHT;
      thresholdLow = DEF_FLO_TRESHOLD_LOW;
      
      m_StartPointForFill = new Point(0, 0);
      // A half window of 3 gives a window of up to 7x7. These limits, together with the lower
      // clamp of 6 in iterate, keep every window at least 6 pixels inside the image.
      m_HalfWindow = 3;
      m_MaxVerSize = size.height - (2 * m_HalfWindow);
      m_MaxHorSize = size.width - (2 * m_HalfWindow);
      
      contourDetector = new ContourDetection(size);
      contour = new Contour(Math.round(DEF_INT_MAX_LENGTH_OF_CONTOUR));
      m_ConerDetectorType = ECornerDetector.ecdTomasi;
      m_Indexes = new int[DEF_INT_MAX_PIXELS_LINE_LENGTH / 100];

      m_Objects = new int[size.height][][];
      for (int i = 0; i < m_Objects.length; i++) {
         m_Objects[i] = new int[size.width][];
      }
      
      m_FastStack = new int[size.width * size.height];
      bufferPoint = new Point(m_HalfWindow * 2, 0);
   }

   public short[][] initContours(float[][] aImage)
   {
      contourDetector.contourDetection(aImage, thresholdHigh, thresholdLow);
      return contourDetector.contour;
   }

   /**
    * Reads the edge map left by the last initContours call, so initContours must run first.
    * iterate then consumes dilatedContour by erasing each traced contour.
    */
   public short[][] dilatateContours()
   {
      ImageSimpleOperations.dilatationImage(contourDetector.contour, size, dilatedContour);
      return dilatedContour;
   }

   public List<Rectangle> filterRectangles(List<Rectangle> rectangles)
   {
      List<Rectangle> result = new ArrayList<Rectangle>();
      for (Rectangle r : rectangles) {
         if (r.perimeter() <= 1) {
            continue;
         }
         result.add(r);
      }

      return result;
   }

   /**
    * Each iterate call handles one traced contour and adds at most one rectangle; the empty loop
    * body is intended, and iterate returning false ends the loop.
    */
   public List<Rectangle> getRectangles(float[][] aImage)
   {
      initContours(aImage);
      dilatateContours();
      List<Rectangle> resulRectanglesList = new ArrayList<Rectangle>();
      int iteration = 1;
      while (iterate(iteration++, resulRectanglesList))
         ;
      return filterRectangles(resulRectanglesList);
   }

   /**
    * Returns false only when no border point with value 1 is found. Every rejection returns true,
    * so getRectangles moves on to the next contour. The contour is drawn back with 0 before any
    * test, so a rejected contour is not traced again.
    */
   public boolean iterate(int iteration, List<Rectangle> resulRectanglesList)
   {

      bufferPoint = ImageSimpleOperations.getBorderContourPointOnImage(dilatedContour, size, bufferPoint, (short) 1, (short) 0);

      if (bufferPoint == null) {
         return false;
      }
      ImageSimpleOperations.getContourOnImage(dilatedContour, bufferPoint, (short) 1, contour);

      ImageSimpleOperations.DrowC(contour, dilatedContour, (short) 0);
      int length = contour.length;
      // Contours under 50 points are rejected, as are those whose mean linear MSE over a half
      // window of 5 is below 2.
      if (length < DEF_INT_MIN_LENGTH_OF_CONTOUR) {
         return true;
      }
      contour.calculateLinearMSEC(DEF_INT_HALF_WINDOW_LINEAR_MSE);
      if (contour.getMeanValue() < DEF_INT_TRESHOLD_LINEAR_MSE) {
         return true;
      }
      // Only the stored length shrinks; the local length keeps the traced count for every loop
      // below.
      contour.length--;

      // corner response of each contour point from the gradients in a window around it
      for (int i = 0; i < length; i++) {
         int indexByArray = i;
         int i0 = contour.contourX[indexByArray];
         int j0 = contour.contourY[indexByArray];

         // contourX indexes rows and contourY columns of the gradient arrays. Example: i0 = 4
         // gives startI 1, clamped to 6, and stopI 7, so only rows 6 and 7 are used. If the
         // clamped range is empty, the outer loop never runs and contourArray keeps its old value
         // at that index.
         int startI = i0 - m_HalfWindow;
         if (startI < 2 * m_HalfWindow) {
            startI = 2 * m_HalfWindow;
         }
         
         int stopI = i0 + m_HalfWindow;
         if (stopI > m_MaxVerSize) {
            stopI = m_MaxVerSize;
         }
         
         int startJ = j0 - m_HalfWindow;
         if (startJ < 2 * m_HalfWindow) {
            startJ = 2 * m_HalfWindow;
         }
         
         int stopJ = j0 + m_HalfWindow;
         if (stopJ > m_MaxHorSize) {
            stopJ = m_MaxHorSize;
         }
         
         float a11 = 0.0f;
         float a12 = 0.0f;
         float a22 = 0.0f;
         for (int i1 = startI; i1 <= stopI; i1++) {
            for (int j1 = startJ; j1 <= stopJ; j1++) {
               float buf1 = contourDetector.gradientX[i1][j1];
               float buf2 = contourDetector.gradientY[i1][j1];
               a11 += buf1 * buf1;
               a12 += buf1 * buf2;
               a22 += buf2 * buf2;
            }

            // This is a Harris style response det - 0.09 * (a11 + a22)^2. It is written after
            // every window row, so only the value from the last row is kept.
            contour.contourArray[indexByArray] = a11 * a22 - a12 * a12 - (float) (0.09 * Math.pow(a11 + a22, 2));
         }
      }
      
      // Non-maximum suppression with a radius of length/5; it is skipped for contours shorter than
      // 10 points. After it, points with a positive response are taken as corner candidates. A
      // response sequence it cannot follow gives no candidates, so no rectangle from this contour.
      if (length / 5 > 1) {
         MaximumExtraction extraction = new MaximumExtraction(length / 5, 0.5f);
         if (extraction.process(contour.contourArray, 0, length - 1, length) != MaximumExtraction.RESULT_OK) {
            return true;
         }
      }
      
      List<Point> pointRectList = new ArrayList<Point>();
      for (int i = 0; i < length; i++) {
         if (contour.contourArray[i] > 0) {
         	
            Point currPoint = new Point(contour.contourX[i], contour.contourY[i]);
            pointRectList.add(currPoint);
         }
      }

      int newLength = pointRectList.size();

      // A quadrilateral needs four candidates. With four or five, all of them go straight to the
      // search.
      if (newLength < 4) {
         return true;
      }
      
      // too many candidates: keep up to 16 points whose angle is closest to a right one
      if (newLength > 5) {
      
      	// Each candidate is scored by |angle - 90| against its neighbours in list order, wrapping
      	// at both ends. A NaN angle (angle != angle) or one within 1e-7 of zero scores 0, the best
      	// score. Example: 92 scores 2 and 135 scores 45, so the 92 point is picked first.
      	for (int i = 0; i < newLength; i++) {
      		Point p1 = pointRectList.get(i); 
         	Point p2;
         	if (i == 0) {
            	p2 = pointRectList.get(newLength - 1);
         	} else {
            	p2 = pointRectList.get(i - 1);
         	}
         	Point p3;
         	if (i == newLength - 1) {
            	p3 = pointRectList.get(0);
         	} else {
            	p3 = pointRectList.get(i + 1);
         	}
         	
         	float angle = p1.angle(p2, p3);
         	if (angle != angle){
        		p1.value = 0;
        	} 
        	else {
	        	if (Math.abs(angle) > 0.0000001) {
	           		p1.value  = (float) Math.abs(angle - 90.0); 
	           	} 
	        	else {         		
	           		p1.value = 0;	        		
	       		}        	 
           	}
       	}
       	// Each round takes the remaining point with the lowest score, the first one on ties, and
       	// removes it. This stops at 16 points or when none remain, so the kept list is in score
       	// order rather than contour order.
       	List<Point> pList = new ArrayList<Point>();
       	while (pList.size() < 16 && newLength > 0) {
       		int index = -1; 
       		double minVal = 270; 
       		for (int i = 0; i < newLength; i++) {
       			Point p1 = pointRectList.get(i);       			
       			if (p1.value < minVal) {       				
       				minVal = p1.value;       				
       				index = i;
       			}
       		}
       		pList.add(pointRectList.get(index));
       		pointRectList.remove(index);
       		newLength = pointRectList.size();
       	}
       	pointRectList = pList;
       	newLength = pointRectList.size(); 
      }
      
      for (int i = 0; i < newLength; i++) {
         m_distanceMatrix[i][i] = 0.0f;
         Point p1 = pointRectList.get(i);
         for (int j = i + 1; j < newLength; j++) {
            Point p2 = pointRectList.get(j);
            float bufDistance = p1.distance(p2);
            m_distanceMatrix[i][j] = bufDistance;
            m_distanceMatrix[j][i] = bufDistance;
         }
      }

      // pern stays -1 when no 4-tuple passes, and then this contour adds nothing.
      Point p1n = null, p2n = null, p3n = null, p4n = null;

      float pern = -1.0f;


      // search for the quadrilateral with the largest perimeter whose diagonals intersect
      for (int i = 0; i < newLength; i++) {
        Point p1 = pointRectList.get(i);
        for (int j = 0; j < newLength; j++) {
           if (j == i) { 
           	 continue;
           }                   
	         Point p2 = null;
	         float v1 = m_distanceMatrix[i][j];
	         if(v1 < MIN_LENGTH) {
	            continue;
	         }
                   
	         p2 = pointRectList.get(j);   
           for (int k = 0; k < newLength; k++) {
           	if ((k == j) || (k == i)) {
               continue; 
           	}
	      		Point p3 = null; 
						float v4 = m_distanceMatrix[k][i];
						if(v4 < MIN_LENGTH) {
					  	continue;
					  }
	        	
						p3 = pointRectList.get(k);
					  for (int l = 0; l < newLength; l++) {
					 	  if ((l == i) || (l == j) || (l == k)) {
					      continue; 
					  	}                  
					  	float v2 = m_distanceMatrix[j][l];	
					   	
							if(v2 < MIN_LENGTH) {
					    	continue;
					  	}
					 
							float v3 = m_distanceMatrix[l][k];
							if(v3 < MIN_LENGTH) {
								continue;
							}
					   	
					   	Point p4 = pointRectList.get(l);
			        
						  if (Line.isIntersect(p1, p4, p2, p3)) {				 
						  	float pernbuf = v1 + v2 + v3 + v4;
						   	if (pern < pernbuf) {
				         	pern = pernbuf;
				         	p1n = p1; 
				         	p2n = p2;
				         	p3n = p3;
				         	p4n = p4;         
				       	}
				    	}
					  }
					}
				}
			} 
      // p4n is opposite p1n in the shape, not next to it.
      if (pern > 0) {
         Rectangle rect = new Rectangle(p1n, p2n, p3n, p4n);
         resulRectanglesList.add(rect);
		}
      return true;
   }
}
