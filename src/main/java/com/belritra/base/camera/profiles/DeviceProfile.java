/*
 * Per-device adjustments for the scanner. create picks a profile from a model string; a profile
 * sets camera parameters and may adjust scan settings; and the static flags choose the preview
 * view type for every preview built afterwards. All model checks compare prefixes of a normalized
 * name (lower case letters and digits only), so the prefix helpers expect normalizedModelName
 * output. Camera presence is read from the legacy camera API each time it is asked for.
 */
package com.belritra.base.camera.profiles;

import android.content.Context;
import android.hardware.Camera;

import com.belritra.barcodepicker.ScanSettings;

import java.util.List;
import java.util.Locale;

/**
 * What a device needs of the scanner: its camera parameters, settings and preview view.
 */
public class DeviceProfile {
    /** Show the preview on a TextureView. */
    public static boolean FORCE_TEXTURE_VIEW = false;
    /** Show the preview on a SurfaceView, even when FORCE_TEXTURE_VIEW is set. */
    public static boolean FORCE_SURFACE_VIEW = false;

    protected final Context mContext;

    protected DeviceProfile(Context context) {
        mContext = context;
    }

    /**
     * The profile for the model: GalaxyJ3Profile for Galaxy J3 models, otherwise the default one.
     */
    public static DeviceProfile create(Context context, String model) {
        // Normalizing first lets dashes and case vary: "SM-J330FN" becomes "smj330fn" and matches
        // the smj330 prefix. A null model becomes an empty string and gets the default profile.
        String normalized = normalizedModelName(model);
        if (normalized.startsWith("smj320") || normalized.startsWith("smj330") || normalized.startsWith("smj337")) {
            return new GalaxyJ3Profile(context);
        }
        return new DeviceProfile(context);
    }

    /**
     * Lower case, letters and digits only: "SM-J320F" gives "smj320f".
     */
    public static String normalizedModelName(String model) {
        return model == null ? "" : model.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Expects an already normalized name; the prefix match covers every model that starts with
     * sma5.
     */
    public static boolean isGalaxyA5(String normalizedModel) {
        return normalizedModel.startsWith("sma5");
    }

    public static boolean isNokia6_2018(String normalizedModel) {
        return normalizedModel.startsWith("nokia61");
    }

    public static boolean isXcover4(String normalizedModel) {
        return normalizedModel.startsWith("smg390");
    }

    public boolean isTablet() {
        // smallestScreenWidthDp does not depend on rotation, so the answer is the same in portrait
        // and landscape.
        return mContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private static boolean hasCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first camera with that facing. With no cameras the loop never runs and the
        // result is false.
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public boolean hasBackCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public boolean hasFrontCamera() {
        return hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Changes the engine's copy of the settings for this device; the default profile needs nothing.
     */
    public void adjustSettings(ScanSettings settings) {
    }

    /**
     * Continuous focus where the camera has it, else auto focus, and the exposure bias in the
     * camera's compensation steps.
     */
    public void setupCameraParameters(Camera.Parameters camParams, float exposureBias) {
        // Continuous picture focus is preferred and auto focus is the fallback; with neither, or
        // with a null list, the focus mode is left as it was.
        List<String> focusModes = camParams.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // A step of 0 means the device reports no exposure compensation, so the value is left
        // untouched.
        float step = camParams.getExposureCompensationStep();
        if (step > 0) {
            // The bias is converted to steps and clamped: bias 1.0 with step 0.5 gives 2, while
            // bias 3.0 gives 6, which is cut to 4 on a device whose maximum is 4.
            int compensation = Math.round(exposureBias / step);
            camParams.setExposureCompensation(Math.max(camParams.getMinExposureCompensation(),
                    Math.min(camParams.getMaxExposureCompensation(), compensation)));
        }
    }
}
