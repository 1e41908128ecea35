/*
 * Two preview types share one base. The view is created in the constructor and held both strongly
 * and weakly, and every use goes through getView, which returns null once the strong reference is
 * dropped and the view collected. Surface registers itself as the SurfaceView holder's callback
 * and Texture as the TextureView's listener, and both forward lifecycle events to the shared
 * Callback with this preview as the source. attachCamera binds the camera to whichever surface the
 * view offers, and updateScanSettings mirrors the view vertically.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.belritra.barcodepicker.ScanSettings;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * A preview on a SurfaceView or on a TextureView. The view is held strongly until a container
 * takes it, then weakly.
 */
abstract class SbVideoPreview implements SbIVideoPreview {
    /**
     * Keeps the view alive until releaseViewStrongRef; after that, only the container's reference
     * does.
     */
    private View mStrongView;
    /**
     * All access goes through this weak reference, so after release this object alone never keeps
     * a removed view alive.
     */
    private final WeakReference<View> mView;
    protected final Callback mCallback;

    SbVideoPreview(View view, Callback callback) {
        mStrongView = view;
        mView = new WeakReference<>(view);
        mCallback = callback;
    }

    @Override
    public View getView() {
        return mView.get();
    }

    @Override
    public void releaseViewStrongRef() {
        mStrongView = null;
    }

    /**
     * A vertically mirrored preview (property mirror_preview_vertically above 0) is flipped.
     */
    @Override
    public void updateScanSettings(ScanSettings settings) {
        View view = getView();
        if (view != null) {
            // A scale of -1 flips the view about its pivot, which is the centre by default; any
            // value of 0 or below gives scale 1.
            view.setScaleY(settings.getProperty("mirror_preview_vertically") > 0 ? -1 : 1);
        }
    }

    /**
     * SurfaceView form. Its size arrives in surfaceChanged, separately from creation.
     */
    static final class Surface extends SbVideoPreview implements SurfaceHolder.Callback {
        Surface(Context context, Callback callback) {
            super(new SurfaceView(context), callback);
            ((SurfaceView) getView()).getHolder().addCallback(this);
        }

        @Override
        public void attachCamera(Camera camera) throws IOException {
            View view = getView();
            // Does no binding when the view has been collected.
            if (view != null) {
                camera.setPreviewDisplay(((SurfaceView) view).getHolder());
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            View view = getView();
            // The holder's creation callback carries no size, so the view's current width and
            // height are reported, or 0 by 0 when the view is gone.
            mCallback.created(this, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The pixel format is dropped; only the new size is passed on.
            mCallback.changed(this, width, height);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mCallback.destroyed(this);
        }
    }

    /**
     * TextureView form. Its surface exists only once the texture is available.
     */
    static final class Texture extends SbVideoPreview implements TextureView.SurfaceTextureListener {
        Texture(Context context, Callback callback) {
            super(new TextureView(context), callback);
            ((TextureView) getView()).setSurfaceTextureListener(this);
        }

        @Override
        public void attachCamera(Camera camera) throws IOException {
            View view = getView();
            // getSurfaceTexture is null until the texture is available, so attachCamera binds
            // nothing before the created callback has fired.
            SurfaceTexture texture = view == null ? null : ((TextureView) view).getSurfaceTexture();
            if (texture != null) {
                camera.setPreviewTexture(texture);
            }
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            mCallback.created(this, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            mCallback.changed(this, width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            mCallback.destroyed(this);
            // Returning true lets the TextureView release the SurfaceTexture itself after this
            // call.
            return true;
        }

        /**
         * Updates for each frame are not forwarded.
         */
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    }
}
