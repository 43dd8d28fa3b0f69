package ru.fenriria.v2f.recognizer.shapes;

/**
 * Width (columns) and height (rows) of an image array.
 */
public class Size {
    /**
     * Public and mutable; changing a Size after arrays were allocated from it breaks the match
     * with their dimensions.
     */
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
