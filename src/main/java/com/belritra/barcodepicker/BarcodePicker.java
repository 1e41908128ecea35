/*
 * Tells whether the device's API level lets the picker run in portrait.
 */
package com.belritra.barcodepicker;

import android.os.Build;

/**
 * What the device allows the picker.
 */
public final class BarcodePicker {
    /**
     * Private, so the class is never instantiated; it holds only static checks.
     */
    private BarcodePicker() {}

    /**
     * Whether the preview can be turned to portrait, which Camera.setDisplayOrientation does from
     * API level 8 on; older devices get the landscape-only (legacy) picker.
     */
    public static boolean canRunPortraitPicker() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }
}
