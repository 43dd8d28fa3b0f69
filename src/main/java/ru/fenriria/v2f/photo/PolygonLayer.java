/*
 * Draws a closed polygon over a canvas: the area outside it is shaded, its outline is stroked, and
 * a drawable handle is placed on each vertex. setPoints stores the vertices and builds the edge
 * pairs that drawContour passes to the self-intersection test, so it has to be called before
 * repaint or getClosestPoint. The Path given to the constructor is reset and rebuilt each time the
 * layer draws.
 */
package ru.fenriria.v2f.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ru.fenriria.v2f.R;
import ru.fenriria.v2f.utils.Geometry;

public class PolygonLayer {

	/**
	 * Both sizes are multiplied by mDensity to get pixels; CONTROL_SIZE is the side of a vertex
	 * handle.
	 */
	private static final float CONTROL_SIZE = 32;
	private static final float LINE_WIDTH = 2;


	private float mDensity;

	private List<Point> mPoints;

	/**
	 * Edge pairs hold the same Point objects as mPoints, so moving a vertex needs no rebuild, but
	 * a changed vertex count needs setPoints again.
	 */
	private LinkedList<Pair<Point, Point>> mLines;

	private final Path mPath;

	private final Paint mContourPaint;

	private final Paint mContourIntersectedPaint;

	private final Paint mShadowPaint;

	private boolean mVisible = true;

	private Drawable mControl;

	public PolygonLayer(Context context, Path mPath, float density) {
		this.mPath = mPath;
		mDensity = density;

		mContourPaint = new Paint();
		mContourPaint.setColor(context.getResources().getColor(R.color.color_contour_lines));
		mContourPaint.setStrokeWidth(density * LINE_WIDTH);
		mContourPaint.setStyle(Paint.Style.STROKE);

		mContourIntersectedPaint = new Paint();
		mContourIntersectedPaint.setColor(context.getResources().getColor(R.color.color_contour_intersected_lines));
		mContourIntersectedPaint.setStrokeWidth(density * LINE_WIDTH);
		mContourIntersectedPaint.setStyle(Paint.Style.STROKE);

		mShadowPaint = new Paint();
		mShadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mShadowPaint.setColor(context.getResources().getColor(R.color.color_image_shadow));
		mShadowPaint.setXfermode(null);

		mControl = context.getResources().getDrawable(R.drawable.ic_point_alpha);
	}

	public List<Point> getPoints() {
		return mPoints;
	}

	/**
	 * Four points give edges 0-1, 1-2, 2-3 and 3-0; one point gives a single edge from itself to
	 * itself, and an empty list throws on get(-1).
	 */
	public void setPoints(List<Point> mPoints) {
		this.mPoints = mPoints;
		mLines = new LinkedList<>();
		for (int i = 0; i < this.mPoints.size() - 1; i++) {
			mLines.add(new Pair<>(this.mPoints.get(i), this.mPoints.get(i + 1)));
		}
		mLines.add(new Pair<>(this.mPoints.get(this.mPoints.size() - 1), this.mPoints.get(0)));
	}

	public void repaint(Canvas canvas) {
		if (mVisible) {
			drawContour(canvas);
			drawControls(canvas);
		}
	}

	public void setVisible(boolean visible) {
		this.mVisible = visible;
	}

	/**
	 * With fewer than three vertices nothing is drawn. The shade path holds the canvas rectangle
	 * plus the polygon; it is then rebuilt with the polygon alone so the outline does not trace
	 * the canvas edge.
	 */
	private void drawContour(Canvas canvas) {
		mPath.reset();
		if (mPoints != null && mPoints.size() >= 3) {
			drawBorders(canvas);
			drawArea();
			// Under even-odd filling the polygon's inside lies in two subpaths and stays unfilled,
			// so only the outside is shaded.
			mPath.setFillType(Path.FillType.EVEN_ODD);
			canvas.drawPath(mPath, mShadowPaint);
			mPath.reset();
			drawArea();
			mPath.setFillType(Path.FillType.WINDING);
			if (Geometry.isSelfIntersected(mLines)) {
				canvas.drawPath(mPath, mContourIntersectedPaint);
			} else {
				canvas.drawPath(mPath, mContourPaint);
			}
		}
	}

	private void drawBorders(Canvas canvas) {
		// Draw outer border
		mPath.moveTo(0, 0);
		mPath.lineTo(canvas.getWidth(), 0);
		mPath.lineTo(canvas.getWidth(), canvas.getHeight());
		mPath.lineTo(0, canvas.getHeight());
		mPath.lineTo(0, 0);
		mPath.close();
	}

	/**
	 * The start vertex is truncated to whole pixels while the others keep their fractions.
	 */
	private void drawArea() {
		Iterator<Point> iterator = mPoints.iterator();
		Point start = iterator.next();
		mPath.moveTo((int) start.getXf(), (int) start.getYf());
		while (iterator.hasNext()) {
			Point next = iterator.next();
			mPath.lineTo(next.getXf(), next.getYf());
		}
		mPath.lineTo((int) start.getXf(), (int) start.getYf());
		mPath.close();
	}

	private void drawControls(Canvas canvas) {
		if (mPoints != null && mPoints.size() >= 3) {
			// At density 2 this is 32, so each handle is a 64 px square centred on its vertex.
			float controlAdd = CONTROL_SIZE * mDensity / 2;
			for (Point point : mPoints) {
				int left = Math.round(point.getXf() - controlAdd);
				int right = Math.round(point.getXf() + controlAdd);
				int top = Math.round(point.getYf() - controlAdd);
				int bottom = Math.round(point.getYf() + controlAdd);
				mControl.setBounds(left, top, right, bottom);
				mControl.draw(canvas);
			}
		}
	}

	/**
	 * In strict mode only vertices closer than one handle side qualify; otherwise the nearest wins
	 * at any distance. Returns null when none qualifies; equal distances keep the earlier vertex.
	 */
	public Point getClosestPoint(float x, float y, boolean strict) {
		float maxDistance = CONTROL_SIZE * mDensity;
		float minDistance = Float.MAX_VALUE;
		Point result = null;
		Point pointL = new Point(x, y);
		for (Point pointR : mPoints) {
			float distance = Geometry.distance(pointL, pointR);
			if (distance < minDistance && (distance < maxDistance || !strict)) {
				minDistance = distance;
				result = pointR;
			}
		}
		return result;
	}

}
