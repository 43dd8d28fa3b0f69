/*
 * An ImageView that shows a patient photo with an editable polygon outline and a measuring grid
 * drawn on top. Points are stored in density-independent units. setPoints multiplies them by
 * screen density, and getPoints divides them back. Touches feed a scale detector that zooms the
 * grid and a gesture detector that drags the touched vertex or, if no vertex is touched, pans the
 * grid. A double tap adds or removes a vertex. The listener receives the layer's pixel points, and
 * every edit gesture is ignored while the layers are hidden.
 */
package ru.fenriria.v2f.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import ru.fenriria.v2f.model.PatientPhoto;

public class ImageRecognitionView extends ImageView {

    private ImageRecognitionListener mImageRecognitionListener;
    private ImageSetter mSetter = new ImageSetter(this);
    /**
     * One Path object is handed to both layers.
     */
    private Path mPath = new Path();

    private static final float ZOOM_SENSITIVITY = 2.0f;
    private static final int DEFAULT_POINT_COUNT = 8;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    /**
     * Field initialisers run before the constructor body, so init() already sees this density.
     */
    private float mDensity = getResources().getDisplayMetrics().density;
    private MeshLayer mMeshLayer;
    private PolygonLayer mPolygonLayer;

    private boolean mCurrentlyScaling = false;
    /**
     * Moved in place by onScroll and removed from the layer's list by onDoubleTap, so it is used
     * as the very point the polygon layer holds. It is null when the gesture began away from any
     * vertex.
     */
    private Point mDragPoint = null;

    /**
     * Kept in view pixels. It stays null until a photo supplies a centre; otherwise the first draw
     * sets it to the canvas centre.
     */
    private Point mMeshCenterPoint = null;

    public ImageRecognitionView(Context context) {
        super(context);
        init();
    }

    public ImageRecognitionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageRecognitionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setImageRecognitionListener(ImageRecognitionListener imageRecognitionListener) {
        mImageRecognitionListener = imageRecognitionListener;
    }

    private void init() {
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mPolygonLayer = new PolygonLayer(getContext(), mPath, mDensity);
        mMeshLayer = new MeshLayer(getContext(), mPath, mDensity);
    }


    public void setPhoto(PatientPhoto patientPhoto) {
        mSetter.setImage(patientPhoto.getImageAsLink());

        List<Point> points = patientPhoto.getPoints();
        if (points == null || points.isEmpty()) {
            points = getDefaultPoints();
        }

        // A null or zero stored scale falls back to 1. MeshLayer then clamps the value, so the
        // listener gets the clamped scale.
        mMeshLayer.setScale(patientPhoto.getScale() == null || patientPhoto.getScale() == 0? 1f: patientPhoto.getScale().floatValue());
        if (mImageRecognitionListener != null) {
            mImageRecognitionListener.onScaleChanged(mMeshLayer.getScale());
        }
        mMeshCenterPoint = patientPhoto.getMeshCenter();
        setPoints(points);
    }

    public void setScale(float scale) {
        mMeshLayer.setScale(scale);
        invalidate();
    }

    public void setMeshCenter(Point mMeshCenterPoint) {
        this.mMeshCenterPoint = mMeshCenterPoint;
    }

    public void setPoints(List<Point> points) {
        // Converts to pixels. For example, at density 2 the point (100, 50) becomes (200, 100).
        List<Point> polyPoints = new ArrayList<Point>(points.size());
        for (Point point: points) {
            polyPoints.add(new Point(point.getXf()*mDensity, point.getYf()*mDensity));
        }
        mPolygonLayer.setPoints(polyPoints);
        if (mImageRecognitionListener != null) {
            mImageRecognitionListener.onAreaChanged(mPolygonLayer.getPoints());
        }
    }

    public Point getMeshCenterPoint() {
        return mMeshCenterPoint;
    }

    public void setEditLayerVisible(boolean visible) {
        mMeshLayer.setVisible(visible);
        mPolygonLayer.setVisible(visible);
        invalidate();
    }

    /**
     * Builds an eight-point octagon in dp units, with its radius a third of the screen width.
     * Integer division applies: a width of 361 dp gives centre (180, 180) and radius 120, so point
     * 0 is (300, 180) and point 2 is (180, 300).
     */
    private List<Point> getDefaultPoints() {
        List<Point> result = new ArrayList<Point>(DEFAULT_POINT_COUNT);
        int sideSize = Math.round(getResources().getDisplayMetrics().widthPixels / mDensity);
        double xc = sideSize / 2;
        double yc = sideSize / 2;
        double r = sideSize / 3;

        double alpha = Math.PI / 4;

        for (int i = 0; i < DEFAULT_POINT_COUNT; i++) {
            double x = xc + Math.cos(i * alpha) * r;
            double y = yc + Math.sin(i * alpha) * r;
            result.add(new Point((int) Math.round(x), (int) Math.round(y)));
        }
        return result;
    }

    public List<Point> getPoints() {
        List<Point> points = mPolygonLayer.getPoints();
        List<Point> result = new ArrayList<Point>(points.size());
        for (Point point: points) {
            // Rounds back to dp. At density 2, (201, 99) becomes (101, 50), so a round trip
            // through setPoints can shift a point by one unit.
            result.add(new Point(Math.round(point.getXf()/ mDensity), Math.round(point.getYf()/ mDensity)));
        }
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (mMeshCenterPoint == null) {
            // Centres the mesh on the first draw when the photo gave no centre.
            mMeshCenterPoint = new Point(canvas.getWidth()/2, canvas.getHeight()/2);
        }
        mMeshLayer.repaint(canvas, mMeshCenterPoint);
        mPolygonLayer.repaint(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reports the area on finger lift, before the detectors see the event, so the final
        // dragged position is included.
        if (ev.getAction() == MotionEvent.ACTION_UP && mImageRecognitionListener != null) {
            mImageRecognitionListener.onAreaChanged(mPolygonLayer.getPoints());
        }
        mScaleDetector.onTouchEvent(ev);
        mGestureDetector.onTouchEvent(ev);
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            if (mMeshLayer.isVisible()) {
                // Chooses the vertex to drag at touch-down. A null result makes the following
                // scroll pan the mesh instead.
                mDragPoint = mPolygonLayer.getClosestPoint(e.getX(), e.getY(), true);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mMeshLayer.isVisible()) {
                if (mCurrentlyScaling) {
                    // Once a pinch starts, the drag is dropped for the rest of the gesture, so
                    // later scrolling pans the mesh.
                    mDragPoint = null;
                } else {
                    if (mDragPoint != null) {
                        int maxX = getWidth();
                        int maxY = getHeight();
                        // Keeps the vertex inside the view. On a 1080-pixel-wide view, a finger at
                        // x=1200 puts the vertex at 1080.
                        float newX = Math.max(0, Math.min(e2.getX(), maxX));
                        float newY = Math.max(0, Math.min(e2.getY(), maxY));
                        mDragPoint.set(newX, newY);
                    } else {
                        // distanceX is the previous position minus the current one. MeshLayer
                        // multiplies the centre offset by scale, so dividing by scale here makes
                        // the lines move exactly as far as the finger at any zoom.
                        mMeshCenterPoint.setX(mMeshCenterPoint.getXf() + distanceX / mMeshLayer.getScale());
                        mMeshCenterPoint.setY(mMeshCenterPoint.getYf() + distanceY / mMeshLayer.getScale());
                    }
                    invalidate();
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mMeshLayer.isVisible()) {
                List<Point> points = mPolygonLayer.getPoints();
                // With no vertex under the finger, a new point is inserted just before the closest
                // existing vertex. With a vertex held, that vertex is removed, but never below
                // three points, so the shape stays a polygon.
                if (mDragPoint == null) {
                    Point point = new Point(e.getX(), e.getY());
                    Point closest = mPolygonLayer.getClosestPoint(point.getXf(), point.getYf(), false);
                    points.add(points.indexOf(closest), point);
                } else {
                    if (points.size() > 3) {
                        points.remove(mDragPoint);
                    }
                }
                mPolygonLayer.setPoints(points);
                if (mImageRecognitionListener != null) {
                    mImageRecognitionListener.onAreaChanged(points);
                }
                invalidate();
            }
            return true;
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mMeshLayer.isVisible()) {
                // Squares the pinch factor, so a step of 1.1 zooms by 1.21. The result multiplies
                // the current scale and is then clamped by MeshLayer.
                float scale = (float) Math.pow(detector.getScaleFactor(), ZOOM_SENSITIVITY);
                mMeshLayer.setScale(mMeshLayer.getScale() * scale);
                invalidate();
                if (mImageRecognitionListener != null) {
                    mImageRecognitionListener.onScaleChanged(mMeshLayer.getScale());
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mCurrentlyScaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mCurrentlyScaling = false;
        }
    }
}
