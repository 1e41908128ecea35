/*
 * Mutable holder for four corners. Each corner starts as a new Point at 0,0, and callers set its
 * coordinates in place.
 */
package com.belritra.recognition;

import android.graphics.Point;

/**
 * Four corners of a code in frame pixels.
 */
public class Quadrilateral {
    public Point top_left = new Point();
    public Point top_right = new Point();
    public Point bottom_left = new Point();
    public Point bottom_right = new Point();
}
