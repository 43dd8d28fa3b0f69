/*
 * Holds float coordinates, with getX and getY rounding them for pixel use, and converts points to
 * and from text. A point is x and y joined by Strings.COMMA, and a list is such points joined by
 * Strings.SEMICOLON. A null point or list maps to null in both directions.
 */
package ru.fenriria.v2f.photo;

import java.util.ArrayList;
import java.util.List;

import ru.fenriria.v2f.utils.Strings;

/**
 * A mutable point with float coordinates on the photo screen. The static helpers store points in
 * PatientPhoto's text columns as "x,y" and a list as "x,y;x,y".
 */
public class Point {
    private float mX;
    private float mY;

    public Point(float x, float y) {
        set(x, y);
    }

    /**
     * The integers widen to float through set.
     */
    public Point(int x, int y) {
        set(x, y);
    }

    public float getXf() {
        return mX;
    }

    public float getYf() {
        return mY;
    }

    public int getX() {
        // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
        return Math.round(mX);
    }

    public int getY() {
        return Math.round(mY);
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) {
        mY = y;
    }

    public void set(float x, float y) {
        mX = x;
        mY = y;
    }

    public static String pointToString(Point point) {
        return point == null ? null : point.mX + Strings.COMMA + point.mY;
    }

    public static Point pointFromString(String string) {
        if (string == null) {
            return null;
        }
        // split treats the separator as a regular expression. The text must hold both numbers,
        // since a piece holding only one leaves xy[1] out of range.
        String[] xy = string.split(Strings.COMMA);
        return new Point(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
    }

    public static String pointsToString(List<Point> points) {
        if (points == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        for (Point point : points) {
            // The separator goes only between points, so an empty list gives "" and a single point
            // gives no separator at all.
            if (result.length() > 0) {
                result.append(Strings.SEMICOLON);
            }
            result.append(pointToString(point));
        }
        return result.toString();
    }

    public static List<Point> pointsFromString(String string) {
        if (string == null) {
            return null;
        }
        List<Point> result = new ArrayList<>();
        for (String point : string.split(Strings.SEMICOLON)) {
            // Empty pieces are skipped, so "" parses back to an empty list instead of failing in
            // pointFromString.
            if (!point.isEmpty()) {
                result.add(pointFromString(point));
            }
        }
        return result;
    }
}
