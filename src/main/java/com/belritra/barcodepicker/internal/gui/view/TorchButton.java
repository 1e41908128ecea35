/*
 * Shows the torch switch at the top left. Its visibility, image and accessibility text are
 * recomputed from three flags after every change. It is visible only while a torch is available
 * and the app allows it.
 */
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;

import com.belritra.base.geometry.SbRectangle;

/**
 * Switches the torch; shown only where the camera has a torch and the app allows it.
 */
public class TorchButton extends ImageStateButton {
    private boolean mTorchAvailable = false;
    private boolean mAllowed = true;
    private boolean mOn = false;
    private String mDescriptionWhenOn = "Switch the torch off";
    private String mDescriptionWhenOff = "Switch the torch on";

    public TorchButton(Context context, boolean legacy) {
        super(context, new SbRectangle(15, 15, 40, 40), false, "torch_", "on", "on_pressed", "off", "off_pressed");
        update();
    }

    /**
     * Every setter ends here, so the image, the visibility and the description never disagree with
     * the flags.
     */
    private void update() {
        setVisibility(mTorchAvailable && mAllowed ? VISIBLE : GONE);
        String state = mOn ? "on" : "off";
        // Chooses the image by state name, such as on with on_pressed, or off with off_pressed.
        show(state, state + "_pressed");
        setContentDescription(mOn ? mDescriptionWhenOn : mDescriptionWhenOff);
    }

    /**
     * @param torchState 0 no torch, 1 off, 2 on
     */
    public void setTorchAvailability(int torchState) {
        // Torch state 2 makes the button available and on, 1 available and off, and 0 hidden.
        mTorchAvailable = torchState != 0;
        mOn = torchState == 2;
        update();
    }

    public void setVisibleIfTorchAvailable(boolean visible) {
        mAllowed = visible;
        update();
    }

    public void switchOn() {
        // Changes only the image and text; availability and visibility are unchanged.
        mOn = true;
        update();
    }

    public void switchOff() {
        mOn = false;
        update();
    }

    public void setContentDescriptionWhenOn(String description) {
        mDescriptionWhenOn = description;
        update();
    }

    public void setContentDescriptionWhenOff(String description) {
        mDescriptionWhenOff = description;
        update();
    }
}
