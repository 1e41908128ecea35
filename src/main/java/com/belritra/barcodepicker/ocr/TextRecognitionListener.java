/*
 * Single callback that receives each piece of recognized text as a RecognizedText.
 */
package com.belritra.barcodepicker.ocr;

/**
 * Told of text recognized in text recognition mode.
 */
public interface TextRecognitionListener {
    void didRecognizeText(RecognizedText text);
}
