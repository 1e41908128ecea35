/*
 * Callback that sees each processed frame with its raw bytes and session.
 */
package com.belritra.barcodepicker;

/**
 * Gets every processed frame: its bytes (NV21), size and the session after processing.
 */
public interface ProcessFrameListener {
    void didProcess(byte[] data, int width, int height, ScanSession session);
}
