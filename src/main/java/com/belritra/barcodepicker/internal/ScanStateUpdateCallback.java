/*
 * Lists what the engine reports to its picker: finished frames, errors, scan-state transitions,
 * orientation changes, missing camera access and settings changes. Scan state travels as a bare
 * integer whose meanings are given at onScanStateChanged.
 */
package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.recognition.ContextStatusException;

/**
 * How the engine tells its picker of frames, errors and state changes.
 */
public interface ScanStateUpdateCallback {
    void onFrameCompleted(ScanSession session);

    void onError(ContextStatusException exception);

    /**
     * @param status 0 stopped, 1 scanning, 2 started paused, 3 paused, 4 resumed
     */
    void onScanStateChanged(int status);

    void onOrientationChange();

    void onNoCameraAccess();

    void updateScanSettings(ScanSettings scanSettings);
}
