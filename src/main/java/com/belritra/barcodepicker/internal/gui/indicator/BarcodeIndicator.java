/*
 * Outlines a code's location with an anti-aliased stroke in the indicator's colour. The subclass
 * reuses the path and the paint to fill the shape instead.
 */
package com.belritra.barcodepicker.internal.gui.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.belritra.recognition.Quadrilateral;

/**
 * Outlines the code's quadrilateral.
 */
public class BarcodeIndicator extends BaseBarcodeIndicator {
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mLineWidth = 4;

    public BarcodeIndicator(Context context) {
        super(context);
    }

    public void setLineWidth(int width) {
        mLineWidth = width;
    }

    /**
     * Walks the corners clockwise from top left and closes the shape. It reads mLocation without a
     * check, so callers must make sure the location is set.
     */
    protected Path path() {
        Quadrilateral q = mLocation;
        Path path = new Path();
        path.moveTo(q.top_left.x, q.top_left.y);
        path.lineTo(q.top_right.x, q.top_right.y);
        path.lineTo(q.bottom_right.x, q.bottom_right.y);
        path.lineTo(q.bottom_left.x, q.bottom_left.y);
        path.close();
        return path;
    }

    @Override
    protected void internalDraw(Canvas canvas) {
        // No location yet means nothing to draw.
        if (mLocation == null) {
            return;
        }
        // Sets the stroke style on every draw because the paint is shared with subclasses, which
        // may have left it set to fill.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineWidth);
        mPaint.setColor(mColor);
        canvas.drawPath(path(), mPaint);
    }
}
