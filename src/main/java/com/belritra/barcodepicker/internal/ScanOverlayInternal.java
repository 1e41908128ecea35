/*
 * Extends the public overlay with the calls the picker makes on it: delivery of each frame's
 * session, scanning state, settings updates, viewfinder and preview placement, and gesture
 * switches. Every one of these is abstract, so a concrete overlay must implement all of them. The
 * constructor only hands the context to the parent view.
 */
package com.belritra.barcodepicker.internal;

import android.content.Context;
import android.graphics.PointF;

import com.belritra.barcodepicker.ScanOverlay;
import com.belritra.barcodepicker.ScanSettings;

/**
 * What the picker needs of its overlay.
 */
public abstract class ScanOverlayInternal extends ScanOverlay {

    public ScanOverlayInternal(Context context) {
        super(context);
    }

    public abstract void frameCompleted(ScanSessionImpl session);

    public abstract void setScanningActive(boolean isActive);

    public abstract String getMissingCameraPermissionInfoText();

    public abstract void updateScanSettings(ScanSettings scanSettings);

    /**
     * @param position the centre, relative to the view (0 to 1)
     */
    public abstract void setViewfinderCenter(PointF position);

    public abstract void setPreviewMargins(int leftMargin, int topMargin);

    public abstract void setPinchToZoomEnabled(boolean enabled);

    public abstract void setAutoFocusOnTapEnabled(boolean enabled);
}
