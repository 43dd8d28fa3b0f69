/*
 * A segment between two points. It offers length, scaling about its midpoint or about a given
 * point, and an intersection test built on the orientation sign of a point against a directed
 * segment.
 */
package ru.fenriria.v2f.recognizer.shapes;

public class Line {
    public Point p1;
    public Point p2;

    public Line(int x1, int y1, int x2, int y2) {
        this(new Point(x1, y1), new Point(x2, y2));
    }

    public Line(float x1, float y1, float x2, float y2) {
        this(new Point(x1, y1), new Point(x2, y2));
    }

    public Line(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    public float length() {
        return Point.distance(p1, p2);
    }

    /**
     * Stretches both ends away from the rounded midpoint and rounds the results. For example,
     * (0,0)-(4,0) with scale 2 gives (-2,0)-(6,0).
     */
    public Line scale(float scale) {
        float dx = (p2.x - p1.x)/2f, dy = (p2.y - p1.y)/2f;
        Point c = new Point(Math.round(p1.x + dx), Math.round(p1.y + dy));
        Point p1 = new Point(Math.round(c.x - dx*scale), Math.round(c.y - dy*scale));
        Point p2 = new Point(Math.round(c.x + dx*scale), Math.round(c.y + dy*scale));
        return new Line(p1, p2);
    }

    /**
     * Scales about from instead of the midpoint, so the midpoint moves to c - (from - c)*(scale -
     * 1). For example, (2,0)-(4,0) scaled by 2 about the origin becomes (4,0)-(8,0).
     */
    public Line scale(float scale, Point from) {
        float dx = (p2.x - p1.x)/2f, dy = (p2.y - p1.y)/2f;
        Point c = new Point(Math.round(p1.x + dx), Math.round(p1.y + dy));
        float moveX = (from.x - c.x)*(scale-1);
        float moveY = (from.y - c.y)*(scale-1);
        Point p1 = new Point(Math.round(c.x - moveX - dx*scale), Math.round(c.y - moveY - dy*scale));
        Point p2 = new Point(Math.round(c.x - moveX + dx*scale), Math.round(c.y - moveY + dy*scale));
        return new Line(p1, p2);
    }

    public boolean isIntersect(Line line) {
        return isIntersect(this, line);
    }

    public static boolean isIntersect(Line l1, Line l2) {
        return isIntersect(l1.p1.xf, l1.p1.yf, l1.p2.xf, l1.p2.yf, l2.p1.xf, l2.p1.yf, l2.p2.xf, l2.p2.yf);
    }

    public static boolean isIntersect(Point p1, Point p2, Point p3, Point p4) {
        return isIntersect(p1.xf, p1.yf, p2.xf, p2.yf, p3.xf, p3.yf, p4.xf, p4.yf);
    }

    /**
     * Two segments meet when each one's endpoints lie on opposite sides of the other's line, or
     * touch it. A zero product also covers shared endpoints and collinear overlap.
     */
    public static boolean isIntersect(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        return ((relativeCCW(x1, y1, x2, y2, x3, y3) * relativeCCW(x1, y1, x2, y2, x4, y4) <= 0)
                && (relativeCCW(x3, y3, x4, y4, x1, y1) *relativeCCW(x3, y3, x4, y4, x2, y2) <= 0));
    }

    public static int relativeCCW(float x1, float y1, float x2, float y2, float px, float py) {
        x2 -= x1;
        y2 -= y1;
        px -= x1;
        py -= y1;
        double ccw = px*y2 - py*x2;
        // For a collinear point the sign comes from projections: -1 if it lies before the start, 1
        // if past the end, and 0 if it lies within the segment.
        if (ccw == 0.0) {
            ccw = px*x2 + py*y2;
            if (ccw > 0.0) {
                px -= x2;
                py -= y2;
                ccw = px*x2 + py*y2;
                if (ccw < 0.0) {
                    ccw = 0.0;
                }
            }
        }
        return (ccw < 0.0) ? -1 : ((ccw > 0.0) ? 1 : 0);
    }
}
