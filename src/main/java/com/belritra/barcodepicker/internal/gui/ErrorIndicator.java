/*
 * Replaces the overlay with the message of a scanning failure, padded by 24 dp on every side.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.belritra.recognition.ContextStatusException;

/**
 * Shown in place of the overlay when scanning fails: white text centred on black.
 */
public class ErrorIndicator extends TextView {

    public ErrorIndicator(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Turns 24 dp into pixels. At density 2.5 this gives 60 px, rounded to the nearest pixel.
        int padding = Math.round(24 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }

    public void setText(ContextStatusException exception) {
        // Shows only the exception's message, with no other details of the exception.
        setText(exception.getMessage());
    }
}
