/*
 * Reads the window manager's default display to report its full size in pixels and its rotation in
 * degrees.
 */
package com.belritra.base.system;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public final class SbSystemUtils {
    private SbSystemUtils() {}

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * The display's size in pixels in its current orientation.
     */
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        // getRealSize counts the area under the system bars too, and width and height swap when
        // the display rotates.
        getDisplay(context).getRealSize(size);
        return size;
    }

    /**
     * The display's rotation from its natural orientation, in degrees.
     */
    public static int getDisplayRotation(Context context) {
        // ROTATION_0 and any other value fall to the default and give 0 degrees.
        switch (getDisplay(context).getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
