/*
 * Builds RectF rectangles around a centre, keeping either the size or the centre of a given
 * rectangle; every result is a new object.
 */
package com.belritra.base.geometry;

import android.graphics.PointF;
import android.graphics.RectF;

public final class SbRectFUtils {
    private SbRectFUtils() {}

    /**
     * A rectangle of the same size, centred at the point.
     */
    public static RectF rectWithUpdatedCenter(RectF rect, PointF center) {
        return rectAround(center.x, center.y, rect.width(), rect.height());
    }

    /**
     * A rectangle of the given size with the same centre.
     */
    public static RectF rectWithSameCenter(RectF rect, float width, float height) {
        return rectAround(rect.centerX(), rect.centerY(), width, height);
    }

    /**
     * Puts half the size on each side of the centre: centre (200, 200) with size 100x50 gives
     * 150,175 to 250,225.
     */
    private static RectF rectAround(float centerX, float centerY, float width, float height) {
        return new RectF(centerX - width / 2, centerY - height / 2, centerX + width / 2, centerY + height / 2);
    }
}
