/*
 * Builds, after every frame, one red outline for each tracked code at the location reported in
 * that frame, and draws those outlines when the coordinator is active. Neither override calls the
 * superclass method, so this class's own frame handling and drawing replace the inherited ones.
 * Frames arrive through didProcess and drawing happens in internalDraw, which may run on different
 * threads; the list reference is shared between them.
 */
package com.belritra.barcodepicker.internal.gui.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;
import com.belritra.recognition.TrackedBarcode;

import java.util.ArrayList;
import java.util.List;

/**
 * For debugging: outlines each tracked code where it was found in the last frame, which the
 * coordinator hides behind its predicted, animated locations.
 */
public class DebugTrackedBarcodeIndicatorCoordinator extends TrackedBarcodeIndicatorCoordinator {
    private static final int RAW_LOCATION_COLOR = 0xFFFF1744;
    /**
     * Volatile, and replaced whole rather than changed in place, so a draw on another thread
     * always iterates one complete list.
     */
    private volatile List<BarcodeIndicator> mRawLocations = new ArrayList<>();

    public DebugTrackedBarcodeIndicatorCoordinator(Context context, View scannerView,
            boolean trackingAnimationDisabled) {
        super(context, scannerView, trackingAnimationDisabled);
    }

    @Override
    public void didProcess(ImageBuffer imageBuffer, ImageMetadata metaData, ScanSessionImpl session) {
        // Builds a new list and publishes it only when it is complete; clearing and refilling the
        // old list could be seen half done while it is being drawn.
        List<BarcodeIndicator> raw = new ArrayList<>();
        for (TrackedBarcode code : session.getTrackedCodes().values()) {
            BarcodeIndicator indicator = new BarcodeIndicator(mContext);
            indicator.setColor(RAW_LOCATION_COLOR);
            indicator.setLocation(code.getLocation());
            raw.add(indicator);
        }
        mRawLocations = raw;
    }

    @Override
    protected void internalDraw(Canvas canvas) {
        // Nothing is drawn while the coordinator is inactive, even though the list is still
        // rebuilt on every frame.
        if (isActive()) {
            for (BarcodeIndicator indicator : mRawLocations) {
                indicator.draw(canvas);
            }
        }
    }
}
