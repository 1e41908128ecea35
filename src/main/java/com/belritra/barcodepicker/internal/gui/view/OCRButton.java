/*
 * Shows the text-recognition switch at the top left, 70 dp down, and starts it off.
 */
package com.belritra.barcodepicker.internal.gui.view;

import android.content.Context;

import com.belritra.base.geometry.SbRectangle;

/**
 * Switches text recognition on and off.
 */
public class OCRButton extends ImageStateButton {

    public OCRButton(Context context) {
        super(context, new SbRectangle(15, 70, 40, 40), false, "ocr_", "on", "off");
        setState("off");
    }

    /**
     * @param state "on" or "off"
     */
    public void setState(String state) {
        // Uses the same image when pressed, so pressing shows no change.
        show(state, state);
    }
}
