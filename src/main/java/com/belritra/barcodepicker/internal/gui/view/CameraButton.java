/*
 * Shows the camera switch in the top right corner, sized for phone or tablet. The button is forced
 * to GONE when the device lacks the second camera, and its accessibility text follows the current
 * facing.
 */
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;

import com.belritra.base.geometry.SbRectangle;

/**
 * Switches between the back and the front camera; shown only where the device has both.
 */
public class CameraButton extends ImageStateButton {
    private final boolean mAvailable;
    private int mFacing = 0;
    private String mDescriptionWhenBack = "Switch to the front camera";
    private String mDescriptionWhenFront = "Switch to the back camera";

    public CameraButton(Context context, boolean legacy, boolean isTablet, boolean available) {
        // The button is 56 dp on tablets and 40 dp otherwise, inset 15 dp from the top and from
        // the right edge; true measures the horizontal margin from the right.
        super(context, isTablet ? new SbRectangle(15, 15, 56, 56) : new SbRectangle(15, 15, 40, 40), true,
                "camera_", "normal", "pressed");
        mAvailable = available;
        show("normal", "pressed");
        setVisibilityIfAvailable(VISIBLE);
        updateDescription();
    }

    public void setVisibilityIfAvailable(int visibility) {
        // When unavailable, the button stays GONE whatever visibility is asked for.
        setVisibility(mAvailable ? visibility : GONE);
    }

    /**
     * @param facing 0 back, 1 front
     */
    public void setCameraFacingDirection(int facing) {
        mFacing = facing;
        updateDescription();
    }

    private void updateDescription() {
        // Any facing other than 1 is described as the back camera.
        setContentDescription(mFacing == 1 ? mDescriptionWhenFront : mDescriptionWhenBack);
    }

    public void setContentDescriptionWhenBack(String description) {
        mDescriptionWhenBack = description;
        updateDescription();
    }

    public void setContentDescriptionWhenFront(String description) {
        mDescriptionWhenFront = description;
        updateDescription();
    }
}
