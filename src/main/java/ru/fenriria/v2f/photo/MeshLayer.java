/*
 * Draws a square grid over the canvas. Each cell measures CELL_SIZE dp times a zoom scale, held
 * between 0.3 and 4. Each repaint rebuilds the given Path from scratch. It places lines
 * symmetrically about the canvas centre, shifts them by the mesh centre's offset from that centre,
 * and strokes them. Nothing is drawn while the layer is invisible.
 */
package ru.fenriria.v2f.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import ru.fenriria.v2f.R;

public class MeshLayer {
    public static final int CELL_SIZE = 32;
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 4f;
    private static final float LINE_WIDTH = 1;

    private final Path mPath;
    private final Paint mMeshPaint;

    private float mScale = 1;

    private boolean mVisible = true;

    private float mDensity;

    public MeshLayer(Context context, Path path, float density) {
        mPath = path;
        mDensity = density;
        mMeshPaint = new Paint();
        mMeshPaint.setColor(context.getResources().getColor(R.color.color_mesh_lines));
        mMeshPaint.setStrokeWidth(LINE_WIDTH);
        mMeshPaint.setStyle(Paint.Style.STROKE);
    }

    public float getScale() {
        return mScale;
    }

    /**
     * Clamps into range, so 5 becomes 4 and 0.1 becomes 0.3.
     */
    public void setScale(float scale) {
        if (scale > MAX_SCALE) {
            mScale = MAX_SCALE;
        } else if (scale < MIN_SCALE) {
            mScale = MIN_SCALE;
        } else {
            mScale = scale;
        }
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void repaint(Canvas canvas, Point meshCenter) {
        if (mVisible) {
            // The Path is reused on every frame, so without this reset old lines would pile up.
            mPath.reset();

            int xc = canvas.getWidth()/2;
            int yc = canvas.getHeight()/2;

            float gridCellSize = CELL_SIZE * mScale * mDensity;
            // The first line sits half a cell from the centre, so with zero offset the canvas
            // centre falls in the middle of a cell.
            float grid = gridCellSize / 2;
            float gridOffsetX = (meshCenter.getX() - xc) * mScale % (gridCellSize);
            float gridOffsetY = (meshCenter.getY() - yc) * mScale % (gridCellSize);
            // Runs one cell past the edge, so the shifted lines still cover the whole canvas.
            while(grid < xc + gridCellSize) {
                drawVerticalLine(xc - gridOffsetX + grid, canvas);
                drawVerticalLine(xc - gridOffsetX - grid, canvas);
                grid += gridCellSize;
            }
            grid = gridCellSize / 2;
            while(grid < yc + gridCellSize) {
                drawHorizontalLine(yc - gridOffsetY + grid, canvas);
                drawHorizontalLine(yc - gridOffsetY - grid, canvas);
                grid += gridCellSize;
            }
            mPath.close();
            mPath.setFillType(Path.FillType.WINDING);
            canvas.drawPath(mPath, mMeshPaint);
        }
    }

    private void drawVerticalLine(float x, Canvas canvas) {
        mPath.moveTo(x, 0);
        mPath.lineTo(x, canvas.getHeight());
    }

    private void drawHorizontalLine(float y, Canvas canvas) {
        mPath.moveTo(0, y);
        mPath.lineTo(canvas.getWidth(), y);
    }
}
