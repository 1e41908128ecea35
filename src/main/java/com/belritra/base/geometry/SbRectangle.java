/*
 * Immutable rectangle in floats, stored as an origin x and y plus a width and height rather than
 * as edges.
 */
package com.belritra.base.geometry;

/**
 * A rectangle given by its position and size.
 */
public class SbRectangle {
    public final float x;
    public final float y;
    public final float width;
    public final float height;

    public SbRectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
