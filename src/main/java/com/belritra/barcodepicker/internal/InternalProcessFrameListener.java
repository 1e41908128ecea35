/*
 * Declares the single callback through which a processed frame reaches a listener, together with
 * the session that the frame's results were written into.
 */
package com.belritra.barcodepicker.internal;

import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;

/**
 * Gets every processed frame with its metadata and the session after processing.
 */
public interface InternalProcessFrameListener {
    void didProcess(ImageBuffer image, ImageMetadata metadata, ScanSessionImpl session);
}
