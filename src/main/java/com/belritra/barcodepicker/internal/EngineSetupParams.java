/*
 * Plain mutable holder of everything initializeAsync needs. The context is held weakly so the
 * engine does not keep it alive, and openCamera treats a cleared reference as no camera access.
 */
package com.belritra.barcodepicker.internal;

import android.content.Context;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.profiles.DeviceProfile;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * What the engine is initialized with.
 */
public class EngineSetupParams {
    public String appKey;
    public String externalId;
    public String packageName;
    public ScanSettings scanSettings;
    public File workingDirectory;
    public DeviceProfile deviceProfile;
    public String deviceId;
    public boolean isLegacy;
    public WeakReference<Context> context;
}
