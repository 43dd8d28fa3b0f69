/*
 * Callbacks that ImageRecognitionView fires when the outline points or the mesh scale change.
 */
package ru.fenriria.v2f.photo;

import java.util.List;

public interface ImageRecognitionListener {
    void onAreaChanged(List<Point> points);
    void onScaleChanged(float scale);
}
