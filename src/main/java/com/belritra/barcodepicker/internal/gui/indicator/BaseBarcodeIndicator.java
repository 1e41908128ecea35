/*
 * Holds the colour, location, visibility and active flag that every code indicator shares. draw
 * checks only visibility before handing off to the subclass's internalDraw; the active flag is
 * stored for subclasses and callers to query.
 */
package com.belritra.barcodepicker.internal.gui.indicator;

import android.content.Context;
import android.graphics.Canvas;

import com.belritra.recognition.Quadrilateral;

/**
 * Draws where a code is, in preview coordinates; visible and active from the start.
 */
public abstract class BaseBarcodeIndicator {
    protected final Context mContext;
    /**
     * Default colour, opaque, given as ARGB.
     */
    protected int mColor = 0xFF2EC1CE;
    /**
     * Null until setLocation is called; subclasses must check it before drawing.
     */
    protected Quadrilateral mLocation = null;
    private boolean mVisible = true;
    private boolean mActive = true;

    public BaseBarcodeIndicator(Context context) {
        mContext = context;
    }

    public void draw(Canvas canvas) {
        // An inactive but visible indicator is still drawn; only visibility is checked here.
        if (mVisible) {
            internalDraw(canvas);
        }
    }

    protected abstract void internalDraw(Canvas canvas);

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setLocation(Quadrilateral location) {
        mLocation = location;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }
}
