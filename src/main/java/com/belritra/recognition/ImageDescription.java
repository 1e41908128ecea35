/*
 * Wraps a native image description made from the frame's width and height; the base class frees
 * the handle at finalization.
 */
package com.belritra.recognition;

/**
 * Describes a grey or NV21 frame of the given size; its luminance (Y) plane comes first.
 */
public final class ImageDescription extends NativeHandle {
    public ImageDescription(int width, int height) {
        super(Native.sc_image_description_new(width, height));
    }

    @Override
    protected void release(long handle) {
        Native.sc_image_description_release(handle);
    }
}
