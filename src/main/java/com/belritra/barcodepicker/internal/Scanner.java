/*
 * Declares the frame-processing entry point, together with the frame holder and callback types
 * that go with it. A frame is passed with its rotation, and its processing may complete after the
 * call returns.
 */
package com.belritra.barcodepicker.internal;

import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;

/**
 * Processes the frames that the engine hands to it.
 */
public interface Scanner {

    void processFrameAsync(CapturedFrame capturedFrame, int frameRotation);

    /**
     * A camera frame with its metadata.
     */
    final class CapturedFrame {
        public final ImageBuffer image;
        public final ImageMetadata metadata;

        /**
         * Only stores both references; neither argument is checked or copied.
         */
        public CapturedFrame(ImageBuffer image, ImageMetadata metadata) {
            this.image = image;
            this.metadata = metadata;
        }
    }

    /**
     * Given to a scanner by the engine that created it.
     */
    interface ProcessingCallback {
    }
}
