/*
 * Base for the overlay drawn over the preview. Subclasses lay out their own views in this
 * RelativeLayout and take the text and colours below.
 */
package com.belritra.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The view drawn over the camera preview: viewfinder, code locations and buttons.
 */
public abstract class ScanOverlay extends RelativeLayout {

    /**
     * Nothing is built here; subclasses add their own child views.
     */
    public ScanOverlay(Context context) {
        super(context);
    }

    /**
     * The text shown when the camera can't be used.
     */
    public abstract void setMissingCameraPermissionInfoText(String message);

    /**
     * The colour of matrix-scan codes in a state: 1 tracked, 2 recognized, 3 rejected.
     */
    public abstract void setMatrixScanHighlightingColor(int trackedCodeState, int color);
}
