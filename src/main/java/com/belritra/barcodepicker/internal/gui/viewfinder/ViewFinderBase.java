/*
 * Keeps the settings shared by every viewfinder style, turns the relative rectangle into pixels,
 * and draws the logo before the style's own shape. onSizeChanged must run before drawing; until
 * then the size is 0 and everything collapses onto the top left corner. One paint is reused by the
 * logo and the strokes, so each use sets the properties it needs.
 */
package com.belritra.barcodepicker.internal.gui.viewfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl.HighlightingState;

import java.util.EnumMap;
import java.util.Map;

/**
 * What the overlay draws to show where to scan, and the logo. Its rectangles are relative to the
 * view (0 to 1), one for portrait and one for landscape views.
 */
public abstract class ViewFinderBase {
    /**
     * Shared by all instances and decoded on first draw, under the class lock.
     */
    private static Bitmap sLogo;

    protected final Context mContext;
    protected final int mStyle;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Map<HighlightingState, Integer> mColors = new EnumMap<>(HighlightingState.class);
    /**
     * The portrait and landscape defaults, as fractions of the view's width and height.
     */
    private RectF mPortraitRect = new RectF(0.1f, 0.35f, 0.9f, 0.65f);
    private RectF mLandscapeRect = new RectF(0.2f, 0.3f, 0.8f, 0.7f);
    protected int mLineWidth = 4;
    protected int mCornerRadius = 12;
    protected boolean mShouldDrawIndicator = true;
    private boolean mShouldDrawLogo = true;
    protected boolean mActive = true;
    protected int mWidth = 0;
    protected int mHeight = 0;

    public ViewFinderBase(Context context, boolean legacy, int style) {
        mContext = context;
        mStyle = style;
        mColors.put(HighlightingState.DEFAULT, Color.WHITE);
        mColors.put(HighlightingState.RECOGNIZED, 0xFF2EC1CE);
    }

    /**
     * Takes over the previous viewfinder's rectangles, colours, line width and corner radius.
     */
    public ViewFinderBase(Context context, boolean legacy, ViewFinderBase previous, int style) {
        this(context, legacy, style);
        // Copies the rectangles, so a later change to one viewfinder does not reach the other.
        mPortraitRect = new RectF(previous.mPortraitRect);
        mLandscapeRect = new RectF(previous.mLandscapeRect);
        // Runs after the defaults are set, so the previous viewfinder's colours override them.
        // Style, flags, active state and size are not carried over.
        mColors.putAll(previous.mColors);
        mLineWidth = previous.mLineWidth;
        mCornerRadius = previous.mCornerRadius;
    }

    public void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    /**
     * True while no code indicator is shown in the viewfinder's place.
     */
    public void setShouldDrawIndicator(boolean shouldDraw) {
        mShouldDrawIndicator = shouldDraw;
    }

    public void setShouldDrawLogo(boolean shouldDraw) {
        mShouldDrawLogo = shouldDraw;
    }

    /**
     * Adds or replaces colours by state; states not given keep theirs.
     */
    public void setColors(Map<HighlightingState, Integer> colors) {
        mColors.putAll(colors);
    }

    public void setLineWidth(int width) {
        mLineWidth = width;
    }

    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
    }

    public RectF getPortraitRect() {
        // Returns a copy; a change to it has no effect until it is passed to the setter.
        return new RectF(mPortraitRect);
    }

    public void setPortraitRect(RectF rect) {
        mPortraitRect = new RectF(rect);
    }

    public RectF getLandscapeRect() {
        return new RectF(mLandscapeRect);
    }

    public void setLandscapeRect(RectF rect) {
        mLandscapeRect = new RectF(rect);
    }

    /**
     * The rectangle of the view's orientation, in view pixels.
     */
    protected RectF getViewRect() {
        // A square view counts as landscape. In a 1080 by 1920 portrait view, the default
        // rectangle becomes 108, 672, 972, 1248.
        RectF relative = mHeight > mWidth ? mPortraitRect : mLandscapeRect;
        return new RectF(relative.left * mWidth, relative.top * mHeight, relative.right * mWidth,
                relative.bottom * mHeight);
    }

    /**
     * Strokes in the default colour, or in the recognized colour while a code indicator shows;
     * half transparent while scanning is not active.
     */
    protected Paint strokePaint() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mLineWidth);
        // Both states are given colours in the constructor, so this lookup finds a value unless
        // they are later replaced.
        mPaint.setColor(mColors.get(mShouldDrawIndicator ? HighlightingState.DEFAULT : HighlightingState.RECOGNIZED));
        // Runs after setColor, so it replaces the colour's own alpha: opaque while active, half
        // transparent otherwise.
        mPaint.setAlpha(mActive ? 255 : 128);
        return mPaint;
    }

    public void draw(Canvas canvas) {
        if (mShouldDrawLogo) {
            drawLogo(canvas);
        }
        // Drawn after the logo, so the viewfinder lies on top where the two overlap.
        drawViewfinder(canvas);
    }

    private void drawLogo(Canvas canvas) {
        synchronized (ViewFinderBase.class) {
            if (sLogo == null) {
                sLogo = BitmapFactory.decodeStream(ViewFinderBase.class.getResourceAsStream("logo.png"));
            }
        }
        // The paint may still hold half alpha from the stroke paint, so the logo is set back to
        // opaque.
        mPaint.setAlpha(255);
        // Places the logo 16 px inside the bottom right corner. With a width of 1080 and a logo
        // 200 px wide, x is 864.
        canvas.drawBitmap(sLogo, mWidth - sLogo.getWidth() - 16, mHeight - sLogo.getHeight() - 16, mPaint);
    }

    protected abstract void drawViewfinder(Canvas canvas);
}
