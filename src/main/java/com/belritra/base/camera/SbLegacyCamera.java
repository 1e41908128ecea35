/*
 * Wraps an android.hardware.Camera. open finds the first camera with the wanted facing, and the
 * constructor sets focus, exposure, preview size and NV21 format in a single parameter update. The
 * preview callback then gets each frame until close. Torch state lives in mTorchState (0 no torch,
 * 1 off, 2 on), and every change is pushed to observers kept in a copy-on-write list. Focus and
 * zoom each read the current parameters, change them and write them back.
 */
package com.belritra.base.camera;

import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;

import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.util.Observer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A camera on android.hardware.Camera with NV21 preview frames.
 */
public final class SbLegacyCamera implements SbICamera {
    /** Preview sizes up to this many pixels are taken, the largest first. */
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;
    /** Half the side of the focus area, in the camera's -1000..1000 area coordinates. */
    private static final int FOCUS_AREA_HALF_SIZE = 100;

    private final Camera mCamera;
    private final CameraFacing mFacing;
    private final int mSensorOrientation;
    private final Camera.Size mPreviewSize;
    /**
     * Copy-on-write, so the loop in switchTorchOn works on a fixed snapshot even if an observer
     * adds or removes itself during onChange.
     */
    private final List<Observer<Integer>> mTorchObservers = new CopyOnWriteArrayList<>();
    /**
     * Set once from the supported flash modes, and after that changed only by switchTorchOn.
     */
    private int mTorchState;

    private SbLegacyCamera(Camera camera, CameraFacing facing, int sensorOrientation, DeviceProfile profile) {
        mCamera = camera;
        mFacing = facing;
        mSensorOrientation = sensorOrientation;
        Camera.Parameters params = camera.getParameters();
        // With bias 0 the profile sets compensation 0, clamped to the device range, and picks
        // continuous or auto focus.
        profile.setupCameraParameters(params, 0f);
        // The profile's choices, the size and the format all reach the device together in the one
        // setParameters call below.
        mPreviewSize = choosePreviewSize(params.getSupportedPreviewSizes());
        params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        params.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(params);
        List<String> flashModes = params.getSupportedFlashModes();
        // Torch support is read from the same parameter set. A device with no flash modes (a null
        // list) or no torch mode gets state 0, so switchTorchOn never touches it.
        mTorchState = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? 1 : 0;
    }

    /**
     * Picks the largest size of at most 921,600 pixels (1280x720), and falls back to the smallest
     * size when every size is bigger. For example, 1920x1080 (2,073,600 pixels) is skipped and
     * 1280x720 beats 640x480, so 1280x720 is chosen; from only 1920x1080 and 3840x2160 it returns
     * 1920x1080. The comparisons are strict, so the first size seen wins a tie in pixel count.
     */
    private static Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int pixels = size.width * size.height;
            if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) {
                best = size;
            }
            if (smallest == null || pixels < smallest.width * smallest.height) {
                smallest = size;
            }
        }
        return best != null ? best : smallest;
    }

    /**
     * Opens the first camera facing that way and starts its preview.
     *
     * @return the camera, or null when the device has none facing that way
     * @throws RuntimeException when the camera won't open
     */
    public static SbLegacyCamera open(CameraFacing facing, DeviceProfile profile, Camera.PreviewCallback frames) {
        // Maps the facing enum to the legacy API's facing constant.
        int wanted = facing == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Camera ids are checked in order, so the lowest id with that facing wins.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == wanted) {
                // info.orientation is the sensor's mounting angle, kept for getSensorOrientation.
                SbLegacyCamera camera = new SbLegacyCamera(Camera.open(id), facing, info.orientation, profile);
                // The frame callback is set before startPreview, so the first preview frame
                // already reaches it.
                camera.mCamera.setPreviewCallback(frames);
                camera.mCamera.startPreview();
                return camera;
            }
        }
        return null;
    }

    public Camera getCamera() {
        return mCamera;
    }

    @Override
    public CameraFacing getFacing() {
        return mFacing;
    }

    @Override
    public int getPreviewWidth() {
        return mPreviewSize.width;
    }

    @Override
    public int getPreviewHeight() {
        return mPreviewSize.height;
    }

    @Override
    public int getSensorOrientation() {
        return mSensorOrientation;
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        mCamera.setDisplayOrientation(degrees);
    }

    @Override
    public void setPreview(SbIVideoPreview preview) {
        // An IOException from binding the surface is rethrown unchecked, which keeps the interface
        // method free of checked exceptions.
        try {
            preview.attachCamera(mCamera);
        } catch (IOException e) {
            throw new IllegalStateException("the preview surface can't show the camera", e);
        }
    }

    @Override
    public int getTorchState() {
        return mTorchState;
    }

    @Override
    public void switchTorchOn(boolean on) {
        int oldState = mTorchState;
        // Returns without touching the device when there is no torch (0) or the torch is already
        // as requested (on at state 2, off at state 1), so observers only hear real changes.
        if (oldState == 0 || oldState == (on ? 2 : 1)) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(params);
        // The state is updated only after setParameters returns, so a parameter write that throws
        // leaves it unchanged.
        mTorchState = on ? 2 : 1;
        // Observers run on the caller's thread with (old, new), for example (1, 2) when the torch
        // is switched on.
        for (Observer<Integer> observer : mTorchObservers) {
            observer.onChange(oldState, mTorchState);
        }
    }

    @Override
    public void observeTorch(Observer<Integer> observer) {
        mTorchObservers.add(observer);
        // A new observer hears the current state at once as a pair, for example (1, 1), so it can
        // sync without calling getTorchState.
        observer.onChange(mTorchState, mTorchState);
    }

    @Override
    public void stopObservingTorch(Observer<Integer> observer) {
        mTorchObservers.remove(observer);
    }

    @Override
    public void focusAt(PointF point) {
        Camera.Parameters params = mCamera.getParameters();
        // Focus areas are set only when the device supports at least one.
        if (params.getMaxNumFocusAreas() > 0) {
            // Maps the unit square to the camera's -1000..1000 area space: 0 gives -1000, 0.5
            // gives 0 and 1 gives 1000.
            int x = Math.round(point.x * 2000 - 1000);
            int y = Math.round(point.y * 2000 - 1000);
            // Builds a 200x200 square around the point. At (1, 0) it spans 900..1100 by
            // -1100..-900, which the next line cuts to 900..1000 by -1000..-900.
            Rect area = new Rect(x - FOCUS_AREA_HALF_SIZE, y - FOCUS_AREA_HALF_SIZE,
                    x + FOCUS_AREA_HALF_SIZE, y + FOCUS_AREA_HALF_SIZE);
            // intersect trims the square in place to the legal area when the two overlap.
            area.intersect(-1000, -1000, 1000, 1000);
            // Weight 1000 is the top of the legal 1..1000 range.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        }
        // Auto mode is chosen when offered, so the autoFocus call below runs a single focus pass.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setParameters(params);
        // Cancelling first stops any focus pass already running, so the new pass starts on the new
        // area.
        mCamera.cancelAutoFocus();
        // The focus result is ignored; the empty callback only satisfies the API.
        mCamera.autoFocus((success, camera) -> { });
    }

    @Override
    public void setZoom(float level) {
        Camera.Parameters params = mCamera.getParameters();
        if (params.isZoomSupported()) {
            // Clamps level to 0..1, then scales it to the device's zoom steps: with a maximum of
            // 30, 0.5 gives 15, 1.7 gives 30 and -1 gives 0.
            params.setZoom(Math.round(Math.max(0f, Math.min(1f, level)) * params.getMaxZoom()));
            mCamera.setParameters(params);
        }
    }

    @Override
    public void close() {
        // The preview is stopped and the frame callback cleared before release, and observers are
        // dropped last.
        mCamera.stopPreview();
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mTorchObservers.clear();
    }
}
