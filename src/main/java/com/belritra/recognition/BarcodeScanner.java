/*
 * Java side of a native scanner created from a RecognitionContext's handle. Its getters take
 * handles from Native and wrap each one in a new Barcode or TrackedBarcode. Every call builds new
 * collections, so callers own what they receive. The native scanner is released through
 * NativeHandle when this object is finalized.
 */
package com.belritra.recognition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans the frames that its context processes. After each frame it hands out that frame's codes
 * and, with tracking on, the codes it follows across frames.
 */
public final class BarcodeScanner extends NativeHandle {

    public BarcodeScanner(RecognitionContext context, boolean trackingEnabled) {
        super(Native.sc_barcode_scanner_new(context.getHandle(), trackingEnabled));
    }

    public List<Barcode> getNewlyRecognizedCodes() {
        List<Barcode> codes = new ArrayList<>();
        for (long handle : Native.sc_barcode_scanner_get_recognized_codes(mNative)) {
            codes.add(new Barcode(handle));
        }
        return codes;
    }

    /**
     * Codes located but not decoded; every code the recognition finds is decoded, so this is empty.
     */
    public List<Barcode> getNewlyLocalizedCodes() {
        return Collections.emptyList();
    }

    public Map<Long, TrackedBarcode> getTrackedCodes() {
        Map<Long, TrackedBarcode> codes = new HashMap<>();
        for (long handle : Native.sc_barcode_scanner_get_tracked_objects(mNative)) {
            TrackedBarcode code = new TrackedBarcode(handle);
            // The map is keyed by tracking id; if two handles report the same id, the later one
            // replaces the earlier.
            codes.put(code.getId(), code);
        }
        return codes;
    }

    @Override
    protected void release(long handle) {
        Native.sc_barcode_scanner_release(handle);
    }
}
