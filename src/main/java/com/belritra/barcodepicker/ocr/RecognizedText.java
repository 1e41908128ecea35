/*
 * Marks recognized text, which a consumer can ask whether it was rejected.
 */
package com.belritra.barcodepicker.ocr;

/**
 * Text recognized in a frame.
 */
public interface RecognizedText {
    boolean isRejected();
}
