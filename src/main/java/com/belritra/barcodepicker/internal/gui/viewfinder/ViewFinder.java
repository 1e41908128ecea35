/*
 * Draws the orientation's rectangle with rounded corners using the stroke paint. The other
 * constructor takes settings over from an earlier viewfinder.
 */
package com.belritra.barcodepicker.internal.gui.viewfinder;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A rectangle with rounded corners, drawn in the default style (0) only.
 */
public class ViewFinder extends ViewFinderBase {

    public ViewFinder(Context context, boolean legacy, int style) {
        super(context, legacy, style);
    }

    public ViewFinder(Context context, boolean legacy, ViewFinderBase previous, int style) {
        super(context, legacy, previous, style);
    }

    @Override
    protected void drawViewfinder(Canvas canvas) {
        // Any other style draws no rectangle, but the base class still draws the logo.
        if (mStyle == 0) {
            canvas.drawRoundRect(getViewRect(), mCornerRadius, mCornerRadius, strokePaint());
        }
    }
}
