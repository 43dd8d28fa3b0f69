/*
 * A quadrilateral built from four corners given in any order. The diagonals are found as the
 * longest corner-to-corner segment and its disjoint partner, and the remaining four segments serve
 * as sides for perimeter and area.
 */
package ru.fenriria.v2f.recognizer.shapes;

import java.util.ArrayList;
import java.util.List;

public class Rectangle {
    public Point p1;
    public Point p2;
    public Point p3;
    public Point p4;

    private Line d1, d2;
    private List<Line> lines;

    public Rectangle(Point p1, Point p2, Point p3, Point p4) {
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
        this.p4 = p4;
    }

    public double perimeter() {
        List<Line> lines = asLines();
        float result = 0;
        for (Line l : lines) result += l.length();
        return result;
    }

    public double area() {
        asLines();
        // Combines the diagonal lengths with the side lengths, so asLines must run first to set
        // d1, d2 and the side list, where a, b and c, d are the pairs of opposite sides.
        double pq2 = 4 * Math.pow(d1.length() * d2.length(), 2);
        float a = lines.get(0).length();
        float b = lines.get(1).length();
        float c = lines.get(2).length();
        float d = lines.get(3).length();
        // For a unit square, both diagonals are sqrt(2), so pq2 = 16. The side term is 0, so the
        // area is 0.25*4 = 1.
        return 0.25 * Math.sqrt(pq2 - Math.pow(a*a + b*b - c*c - d*d, 2));
    }

    public Point center() {
        return new Point((p1.xf + p2.xf + p3.xf + p4.xf)/4, (p1.yf + p2.yf + p3.yf + p4.yf)/4);
    }

    /**
     * Built once and then cached. The six segments are added in pairs that share no corner, and
     * the longest one becomes d1.
     */
    public List<Line> asLines() {
        if (lines == null) {
            lines = new ArrayList<>(6);

            lines.add(new Line(p1, p2));
            lines.add(new Line(p3, p4));

            lines.add(new Line(p1, p3));
            lines.add(new Line(p2, p4));

            lines.add(new Line(p1, p4));
            lines.add(new Line(p2, p3));

            float max = 0;
            int index = -1;
            for (int i = 0; i < lines.size(); i++) {
                Line l = lines.get(i);
                float legnth = l.length();
                if (legnth > max) {
                    max = legnth; index = i;
                }
            }

            d1 = lines.get(index); lines.remove(index);
            // After the removal, an even index holds the partner that followed d1, while an odd
            // index has its partner just before it. Rounding down to even therefore reaches d2.
            // For example, removing p2-p4 at index 3 picks p1-p3 at index 2.
            index -= index % 2; //remove neighbour
            d2 = lines.get(index); lines.remove(index);
        }
        return lines;
    }
}
