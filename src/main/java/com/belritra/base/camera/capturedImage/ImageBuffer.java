/*
 * Holds one camera frame as an NV21 byte array with its width and height; the constructor wraps
 * the given array in a LegacyRepresentation without copying it. In NV21 the array holds
 * width*height luminance bytes plus half as many chroma bytes, so 1280x720 gives 1,382,400 bytes.
 */
package com.belritra.base.camera.capturedImage;

/**
 * A camera frame: an NV21 buffer of the given size.
 */
public class ImageBuffer {

    /**
     * The frame as one byte array.
     */
    public static class LegacyRepresentation {
        public final byte[] buffer;

        LegacyRepresentation(byte[] buffer) {
            this.buffer = buffer;
        }
    }

    private final LegacyRepresentation mLegacyRepresentation;
    private final int mWidth;
    private final int mHeight;

    public ImageBuffer(byte[] nv21, int width, int height) {
        mLegacyRepresentation = new LegacyRepresentation(nv21);
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public LegacyRepresentation getLegacyRepresentation() {
        return mLegacyRepresentation;
    }
}
