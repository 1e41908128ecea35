/*
 * Draws a horizontal line at the vertical centre of the orientation's viewfinder rectangle, using
 * the shared stroke paint.
 */
package com.belritra.barcodepicker.internal.gui.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * A line across the middle of the viewfinder.
 */
public class LaserLine extends ViewFinderBase {

    public LaserLine(Context context, boolean legacy, ViewFinderBase previous, int style) {
        super(context, legacy, previous, style);
    }

    @Override
    protected void drawViewfinder(Canvas canvas) {
        RectF rect = getViewRect();
        canvas.drawLine(rect.left, rect.centerY(), rect.right, rect.centerY(), strokePaint());
    }
}
