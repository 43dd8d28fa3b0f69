/*
 * Planar helpers over Point: distance, polygon area by the shoelace formula, and detection of
 * crossing segments. A polygon's vertex list is turned into closed edges. Each edge is tested
 * against the edges after it with Line.isIntersect, skipping pairs that share an endpoint object.
 */
package ru.fenriria.v2f.utils;

import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import ru.fenriria.v2f.photo.Point;
import ru.fenriria.v2f.recognizer.shapes.Line;

public class Geometry {

    public static float distance(Point a, Point b){
        return (float) Math.sqrt(Math.pow(a.getXf() - b.getXf(), 2d) + Math.pow(a.getYf() - b.getYf(), 2d));
    }
    
    public static boolean isIntersected(Pair<Point, Point> line, List<Pair<Point, Point>> lines){
        for (Pair<Point, Point> existingLine : lines){
            // Adjacent edges share an endpoint and touch there, so they are not tested; the check
            // compares references, so a distinct Point with equal coordinates is still tested.
            if (line.first == existingLine.first || line.second == existingLine.first || line.first == existingLine.second || line.second == existingLine.second){
            	continue;
            }
            if (Line.isIntersect(line.first.getXf(), line.first.getYf(), line.second.getXf(), line.second.getYf(), 
                    existingLine.first.getXf(), existingLine.first.getYf(), existingLine.second.getXf(), existingLine.second.getYf())){
                return true;
            }
        }
        return false;
    }
    
    public static boolean isSelfIntersected(List<Point> points){
    	// A null or empty list is reported as self-intersecting.
    	if (points == null || points.isEmpty()){
    		return true;
    	}
    	LinkedList<Pair<Point, Point>> lines = new LinkedList<>();
        for (int i=0; i<points.size() - 1; i++){
            lines.add(new Pair<>(points.get(i), points.get(i+1)));
        }
        // The closing edge joins the last vertex to the first. For a square A,B,C,D the edges are
        // AB, BC, CD, DA; AB and DA share A, so that pair is not tested.
        lines.add(new Pair<>(points.get(points.size()-1), points.get(0)));
    	return Geometry.isSelfIntersected(lines);
    }
    
    public static boolean isSelfIntersected(LinkedList<Pair<Point, Point>> lines){
        // Each pass drops the head of the copy first, so each edge is compared only with the edges
        // after it and each pair is tested once; 4 edges give 3+2+1+0 comparisons.
        LinkedList<Pair<Point, Point>> lines2check = new LinkedList<>(lines);
        for (Pair<Point, Point> point : lines){
            lines2check.removeFirst();
            if (Geometry.isIntersected(point, lines2check)){
                return true;
            }
        }
        return false;
    }
    
    public static double polygonArea(List<Point> vertices){
		double sum = 0;
		int numVertices = vertices.size();
		for (int i = 0; i<numVertices; i++) {
			// The modulo wraps the last vertex to the first to close the polygon. Example:
			// (0,0),(4,0),(4,3) gives a sum of 12 and an area of 6; the absolute value makes the
			// result independent of vertex order.
			int nextIndex = (i + 1) % numVertices;
			sum += vertices.get(i).getXf() * vertices.get(nextIndex).getYf();
			sum -= vertices.get(i).getYf() * vertices.get(nextIndex).getXf(); 
		}
		return Math.abs(sum / 2d); 
	}	

}
