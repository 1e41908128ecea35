/*
 * A frame's result as listeners get it: new, localized and tracked codes, with tracked codes keyed
 * by a Long id, plus ways to reject codes.
 */
package com.belritra.barcodepicker;

import com.belritra.recognition.Barcode;
import com.belritra.recognition.TrackedBarcode;

import java.util.List;
import java.util.Map;

/**
 * The codes of the frame just processed. A listener may reject codes so that they are not shown
 * as scanned.
 */
public interface ScanSession {
    List<Barcode> getNewlyRecognizedCodes();

    List<Barcode> getNewlyLocalizedCodes();

    Map<Long, TrackedBarcode> getTrackedCodes();

    void rejectCode(Barcode code);

    void rejectTrackedCode(TrackedBarcode code);
}
