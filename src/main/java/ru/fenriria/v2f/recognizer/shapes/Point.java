/*
 * A mutable 2D point that keeps a rounded int copy and an exact float copy of each coordinate,
 * plus an optional value. Distances and angles use the float copies.
 */
package ru.fenriria.v2f.recognizer.shapes;

public final class Point {
    public int x;
    public int y;

    public float xf;
    public float yf;

    public float value;

    public Point(Point point, float value) {
        this(point);
        this.value = value;
    }

    public Point(float xf, float yf, float value) {
        this(xf, yf);
        this.value = value;
    }

    public Point(int x, int y, float value) {
        this(x, y);
        this.value = value;
    }

    /**
     * Copies only the coordinates, taken from the float fields. The value stays 0 unless the
     * two-argument form sets it.
     */
    public Point(Point point) {
        this(point.xf, point.yf);
    }

    public Point(int x, int y) {
        setX(x); setY(y);
    }

    public Point(float x, float y) {
        setX(x); setY(y);
    }

    /**
     * The float setters round into x and y while keeping the exact value. The int setters store
     * the same number in both forms, so the two agree when set through these methods.
     */
    public void setX(float x) {
        this.x = Math.round(x);
        this.xf = x;
    }

    public void setY(float y) {
        this.y = Math.round(y);
        this.yf = y;
    }

    public void setX(int x) {
        this.x = x;
        this.xf = x;
    }

    public void setY(int y) {
        this.y = y;
        this.yf = y;
    }

    /**
     * The angle is measured at this point, between the directions to a and to c.
     */
    public float angle(Point a, Point c) {
        return angle(a, this, c);
    }

    public float distance(Point b) {
        return distance(b, this);
    }

    public static float distance(Point p1, Point p2) {
        return distance(p1.xf, p1.yf, p2.xf, p2.yf);
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    public static float angle(Point a, Point b, Point c) {
        return angle(a.xf, a.yf, b.xf, b.yf, c.xf, c.yf);
    }

    public static float angle(int xA, int yA, int xB, int yB, int xC, int yC) {
        float c = distance(xA, yA, xB, yB);
        float a = distance(xB, yB, xC, yC);
        float b = distance(xC, yC, xA, yA);
        float cosB = (c*c + a*a - b*b)/(2*a*c);
        return (float) (Math.acos(cosB) * Math.PI / 2);
    }

    /**
     * Uses the law of cosines at B and returns acos(cosB) times PI/2. A right angle therefore
     * gives about 2.47. A zero-length side makes the result NaN.
     */
    public static float angle(float xA, float yA, float xB, float yB, float xC, float yC) {
        float c = distance(xA, yA, xB, yB);
        float a = distance(xB, yB, xC, yC);
        float b = distance(xC, yC, xA, yA);
        float cosB = (c*c + a*a - b*b)/(2*a*c);
        return (float) (Math.acos(cosB) * Math.PI / 2);
    }

    @Override
    public String toString() {
        return "[" + x + "; " + y + "]";
    }
}
