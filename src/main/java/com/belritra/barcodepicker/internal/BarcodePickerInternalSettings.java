/*
 * Unchanging bundle of what a picker is built with. The fields are package-private, so the
 * internal package can read them directly.
 */
package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.SbCameraListener;

/**
 * What an app gives its picker: the scan settings, and optionally a camera listener and an
 * overlay of its own.
 */
public class BarcodePickerInternalSettings {
    /**
     * Final fields fix these choices at construction, but the ScanSettings object inside stays
     * mutable.
     */
    final ScanSettings mScanSettings;
    final SbCameraListener mCameraListener;
    final ScanOverlayInternal mScanOverlay;

    public BarcodePickerInternalSettings(ScanSettings scanSettings) {
        // No camera listener and the default overlay.
        this(scanSettings, null, null);
    }

    /**
     * @param cameraListener told of camera events, or null
     * @param scanOverlay the overlay to show, or null for the default one
     */
    public BarcodePickerInternalSettings(ScanSettings scanSettings, SbCameraListener cameraListener,
            ScanOverlayInternal scanOverlay) {
        mScanSettings = scanSettings;
        mCameraListener = cameraListener;
        mScanOverlay = scanOverlay;
    }

    /**
     * Returns the stored object itself, not a copy.
     */
    public ScanSettings getScanSettings() {
        return mScanSettings;
    }
}
