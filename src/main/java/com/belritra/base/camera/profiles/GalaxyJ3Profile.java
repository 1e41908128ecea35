package com.belritra.base.camera.profiles;

import android.content.Context;
import android.hardware.Camera;

import com.belritra.barcodepicker.ScanSettings;

/**
 * A DeviceProfile that adjusts settings for the Galaxy J3 devices.
 */

public class GalaxyJ3Profile extends DeviceProfile {

	private static final String GPU_LOCALIZATION_PROPERTY = "gpu_localization_enabled";

	GalaxyJ3Profile(Context context) {
		super(context);
	}

	/**
	 * The empty body leaves camParams untouched and ignores exposureBias.
	 */
	@Override
	public void setupCameraParameters(Camera.Parameters camParams, float exposureBias) {
		// There is nothing to change here, so the method is
		// empty.
	}

	@Override
	public void adjustSettings(ScanSettings settings) {
		// If the GPU localization property is not set, disable it.
		if (settings.getProperty(GPU_LOCALIZATION_PROPERTY) == -1) {
			// Only -1 counts as unset; any explicit value, including 1, is kept.
			settings.setProperty(GPU_LOCALIZATION_PROPERTY, 0);
		}
	}
}
