/*
 * Implements the Scanner interface with text recognition switched off: the constructor and every
 * method take their arguments and keep none of them, so calls in any order leave no state.
 */
package com.belritra.barcodepicker.internal.ocr;

import android.content.Context;
import android.graphics.Matrix;

import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.Scanner;
import com.belritra.barcodepicker.ocr.TextRecognitionSettings;

/**
 * Every method is a no-op and ENABLED is false, so frames passed here are never processed.
 */
public class TextScanner implements Scanner {
    /**
     * A compile-time constant, so branches that test it can be dropped by the compiler.
     */
    public static final boolean ENABLED = false;

    public TextScanner(ScanSessionImpl scanSession, ProcessingCallback callback) {
    }

    public void start(Context context) {
    }

    /**
     * No reference to capturedFrame is kept after this returns.
     */
    @Override
    public void processFrameAsync(CapturedFrame capturedFrame, int frameRotation) {
    }

    public void setSettings(TextRecognitionSettings settings) {
    }

    public void setRelativeViewToImageTransform(Matrix viewportToImageTransform) {
    }
}
