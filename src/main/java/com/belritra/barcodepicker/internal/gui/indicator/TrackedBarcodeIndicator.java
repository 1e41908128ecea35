/*
 * Extends the outline indicator with a state that chooses between outlining and filling the code's
 * shape. The state is set from outside and is read only when drawing.
 */
package com.belritra.barcodepicker.internal.gui.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.belritra.recognition.Quadrilateral;

/**
 * The indicator of one matrix-scan code: filled in its state's colour once recognized or rejected
 * (states 2 and 3), only outlined while merely tracked (state 1).
 */
public class TrackedBarcodeIndicator extends BarcodeIndicator {
    /**
     * Mirrors the location, which setLocation keeps in step with the base field, so other code can
     * read it directly.
     */
    public Quadrilateral location;
    /**
     * Starts in state 1, so a new indicator is outlined until its state changes.
     */
    private int mState = 1;

    public TrackedBarcodeIndicator(Context context) {
        super(context);
    }

    @Override
    public void setLocation(Quadrilateral location) {
        this.location = location;
        super.setLocation(location);
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    protected void internalDraw(Canvas canvas) {
        // State 1 or a missing location falls back to the outline path, which itself draws nothing
        // when there is no location.
        if (mState == 1 || mLocation == null) {
            super.internalDraw(canvas);
            return;
        }
        // Leaves the shared paint set to fill; the outline path sets the stroke style again before
        // its next use.
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mColor);
        canvas.drawPath(path(), mPaint);
    }
}
