/*
 * Loads a bitmap per state, builds a drawable with a pressed image, and places the button in a
 * RelativeLayout by dp. show must run before setBitmapForState redraws anything, and
 * adjustPlacement turns the current rectangle into layout parameters.
 */
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belritra.base.geometry.SbRectangle;

import java.util.HashMap;
import java.util.Map;

/**
 * An overlay button with one image per state, placed by margins and size in dp from the top left
 * or top right corner. Default images are the PNG files beside the class, named prefix + state.
 */
abstract class ImageStateButton extends ImageButton {
    /**
     * Keyed by state name; a state missing from the map gives a null bitmap to show.
     */
    private final Map<String, Bitmap> mBitmaps = new HashMap<>();
    private final boolean mFromRight;
    private SbRectangle mRect;
    private String mState;
    private String mPressedState;

    ImageStateButton(Context context, SbRectangle rect, boolean fromRight, String prefix, String... states) {
        super(context);
        mRect = rect;
        mFromRight = fromRight;
        setBackground(null);
        setScaleType(ScaleType.FIT_CENTER);
        for (String state : states) {
            // The PNG path is resolved relative to this class's package, from the prefix and
            // state, such as camera_normal.png.
            mBitmaps.put(state, BitmapFactory.decodeStream(getClass().getResourceAsStream(prefix + state + ".png")));
        }
    }

    public void setBitmapForState(String state, Bitmap bitmap) {
        mBitmaps.put(state, bitmap);
        // Redraws only once a state has been shown; before that the bitmap is just stored.
        if (mState != null) {
            show(mState, mPressedState);
        }
    }

    /**
     * Shows the image of the state, and that of the pressed state while pressed.
     */
    protected void show(String state, String pressedState) {
        mState = state;
        mPressedState = pressedState;
        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry is added first because a StateListDrawable uses the first entry that
        // matches, and the empty state set matches every state.
        drawable.addState(new int[] {android.R.attr.state_pressed},
                new BitmapDrawable(getResources(), mBitmaps.get(pressedState)));
        drawable.addState(new int[] {}, new BitmapDrawable(getResources(), mBitmaps.get(state)));
        setImageDrawable(drawable);
    }

    public void setRect(SbRectangle rect) {
        // Takes effect at the next adjustPlacement; the current layout is left as it is.
        mRect = rect;
    }

    public void adjustPlacement(int parentWidth, int parentHeight) {
        // At density 2, a rectangle of 15, 15, 40, 40 gives an 80 px square with 30 px margins.
        float density = getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Math.round(mRect.width * density), Math.round(mRect.height * density));
        params.topMargin = Math.round(mRect.y * density);
        if (mFromRight) {
            // Right-aligned buttons take their horizontal margin from the right edge instead of
            // the left.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.rightMargin = Math.round(mRect.x * density);
        } else {
            params.leftMargin = Math.round(mRect.x * density);
        }
        setLayoutParams(params);
    }
}
