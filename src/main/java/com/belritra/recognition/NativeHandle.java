/*
 * Base class for wrappers of native handles: subclasses pass the handle up and implement release,
 * which runs from finalize.
 */
package com.belritra.recognition;

/**
 * Owns one handle of the native library and releases it once, when the object is finalized.
 */
public abstract class NativeHandle {
    protected long mNative;

    protected NativeHandle(long handle) {
        mNative = handle;
    }

    public long getHandle() {
        return mNative;
    }

    protected abstract void release(long handle);

    @Override
    @SuppressWarnings("deprecation")
    protected void finalize() throws Throwable {
        try {
            // A value of 0 marks no handle or one already released, so release runs at most once
            // and never for 0.
            if (mNative != 0) {
                release(mNative);
                mNative = 0;
            }
        } finally {
            // super.finalize runs even when release throws.
            super.finalize();
        }
    }
}
