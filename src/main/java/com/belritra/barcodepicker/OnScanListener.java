/*
 * Callback for frames that yield at least one newly recognized code.
 */
package com.belritra.barcodepicker;

/**
 * Told of each frame in which codes were newly recognized.
 */
public interface OnScanListener {
    void didScan(ScanSession session);
}
