/*
 * Camera contract used by the scanner. A camera reports its facing, preview size and sensor
 * orientation, takes a display orientation and a preview view, and drives torch, focus and zoom
 * until close. The static factory builds the preview view apart from any camera, so the view can
 * exist before a camera is bound to it through setPreview. Torch state is an int shared with
 * observers, who hear each change as an (old, new) pair.
 */
package com.belritra.base.camera;

import android.content.Context;
import android.graphics.PointF;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.util.Observer;

/**
 * An open camera that delivers NV21 preview frames.
 */
public interface SbICamera {

    enum CameraFacing { BACK, FRONT }

    /**
     * The preview on a TextureView when DeviceProfile.FORCE_TEXTURE_VIEW is set and
     * FORCE_SURFACE_VIEW is not, otherwise on a SurfaceView.
     */
    static SbIVideoPreview createPreviewSurface(Context context, SbIVideoPreview.Callback callback,
            DeviceProfile deviceProfile, ScanSettings settings) {
        // The surface view wins when both flags are set, and it is also used when neither is set.
        SbVideoPreview preview = DeviceProfile.FORCE_TEXTURE_VIEW && !DeviceProfile.FORCE_SURFACE_VIEW
                ? new SbVideoPreview.Texture(context, callback)
                : new SbVideoPreview.Surface(context, callback);
        // Settings are applied at once, so a vertical mirror shows from the first frame.
        preview.updateScanSettings(settings);
        return preview;
    }

    CameraFacing getFacing();

    int getPreviewWidth();

    int getPreviewHeight();

    /**
     * Degrees the sensor's image is turned from the device's natural orientation.
     */
    int getSensorOrientation();

    void setDisplayOrientation(int degrees);

    void setPreview(SbIVideoPreview preview);

    /**
     * @return 0 no torch, 1 off, 2 on
     */
    int getTorchState();

    void switchTorchOn(boolean on);

    /**
     * Observers hear (old, new) torch state on each change, and (current, current) when added.
     */
    void observeTorch(Observer<Integer> observer);

    void stopObservingTorch(Observer<Integer> observer);

    /**
     * Focuses around a point given in the unit square of the landscape preview.
     */
    void focusAt(PointF point);

    /**
     * @param level from 0 (no zoom) to 1 (the camera's largest zoom)
     */
    void setZoom(float level);

    void close();
}
