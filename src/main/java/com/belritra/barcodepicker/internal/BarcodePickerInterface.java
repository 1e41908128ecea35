/*
 * The picker as an app drives it: its view and overlay, its settings and scan listener, and the
 * start, pause, resume and stop of scanning. Each action takes an optional completion handler.
 */
package com.belritra.barcodepicker.internal;

import android.view.View;

import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanOverlay;
import com.belritra.barcodepicker.ScanSettings;

/**
 * The picker as an app uses it: its view, its overlay and the scanning it runs.
 */
public interface BarcodePickerInterface {
    View getView();

    ScanOverlay getOverlayView();

    void applyScanSettings(ScanSettings settings, Runnable completionHandler);

    void setOnScanListener(OnScanListener listener);

    void startScanning(boolean startInPausedState, Runnable completionHandler);

    void pauseScanning(Runnable completionHandler);

    void resumeScanning(Runnable completionHandler);

    void stopScanning(Runnable completionHandler);
}
