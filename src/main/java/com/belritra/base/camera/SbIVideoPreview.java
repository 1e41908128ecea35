/*
 * View that shows the camera preview and can outlive its strong reference: once a container holds
 * the view, only a weak reference remains, so getView may return null. The Callback reports the
 * surface's lifecycle with sizes in pixels, and attachCamera binds an android.hardware.Camera to
 * that surface.
 */
package com.belritra.base.camera;

import android.hardware.Camera;
import android.view.View;

import com.belritra.barcodepicker.ScanSettings;

import java.io.IOException;

/**
 * The view that shows the camera preview.
 */
public interface SbIVideoPreview {

    /**
     * Told when the preview's surface is created, changes size or is destroyed.
     */
    interface Callback {
        void created(SbIVideoPreview preview, int width, int height);

        void changed(SbIVideoPreview preview, int width, int height);

        void destroyed(SbIVideoPreview preview);
    }

    /**
     * @return the view, or null once it was released and collected
     */
    View getView();

    /**
     * Keeps only a weak reference to the view from now on, once a container holds it.
     */
    void releaseViewStrongRef();

    void updateScanSettings(ScanSettings settings);

    /**
     * Shows the camera's preview on this view.
     */
    void attachCamera(Camera camera) throws IOException;
}
