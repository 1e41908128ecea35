/*
 * Wires a camera preview surface, a scan overlay and an error indicator into one RelativeLayout
 * and drives them through the shared EngineThread instance. The constructor builds engine setup
 * parameters from the settings, starts asynchronous engine initialization and stacks the three
 * views. Engine events come back through CameraListener, PreviewCallback and ScanStateUpdate.
 * Layout work goes to the main thread as an ADJUST_SUBVIEW message, which sizes the preview to the
 * camera's aspect ratio. startScanning and stopScanning toggle mRunning and register or remove the
 * stored listeners with the engine, while each setter swaps a single listener of its kind.
 */
package com.belritra.barcodepicker.internal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.BarcodePicker;
import com.belritra.barcodepicker.LicenseValidationListener;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ProcessFrameListener;
import com.belritra.barcodepicker.PropertyChangeListener;
import com.belritra.barcodepicker.ScanOverlay;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.barcodepicker.internal.gui.ScanOverlayAlwaysHighlighting;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;
import com.belritra.barcodepicker.ocr.TextRecognitionListener;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.SbIVideoPreview;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.generator.BarcodeGenerator;
import com.belritra.parser.Parser;
import com.belritra.recognition.ContextStatusException;

import java.io.File;
import java.lang.ref.WeakReference;

public class BarcodePickerInternal implements BarcodePickerInterface {
    /**
     * Kept so the previous listener can be removed before a new one is added, and so startScanning
     * can add it again after stopScanning removed it.
     */
    private OnScanListener mOnScanListener = null;
    /**
     * Holds the wrapped form of the public listener; null when none is set, and null is then what
     * the engine's add and remove calls receive.
     */
    private InternalProcessFrameListener mProcessFrameListener = null;
    private TextRecognitionListener mTextRecognitionListener = null;
    /**
     * Comes from EngineThread.getInstance(), so every picker in the process works with that same
     * engine object.
     */
    private EngineThread mEngine = null;
    private ScanOverlayInternal mOverlay = null;
    private ErrorIndicator mErrorIndicator = null;
    /**
     * The root view returned by getView; the constructor adds the preview, the overlay and the
     * error indicator to it.
     */
    private final RelativeLayout mContainer;
    private SbIVideoPreview mVideoPreview = null;
    /**
     * Also tells startScanning whether a preview surface already exists and must be handed to the
     * engine.
     */
    private PreviewCallback mPreviewCallback = null;
    private ScanStateUpdate mScanStateUpdate = null;
    private CameraListener mCameraListener;
    /**
     * Last camera resolution reported by didInitializeCamera, together with mPreviewHeight; both
     * stay zero until then, and adjustSubviewDimensions returns early on zero.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Set by startScanning and cleared by stopScanning; PreviewCallback.destroyed reads it to
     * decide whether the camera must be closed.
     */
    private boolean mRunning = false;
    private PropertyChangeListener mPropertyChangeListener;
    private LicenseValidationListener mLicenseValidationListener = null;

    /**
     * Registered with the engine in the constructor; it records the camera size, asks the main
     * thread for a re-layout, then forwards each event to the listener taken from the settings.
     */
    private class CameraListener implements SbCameraListener {
        private final SbCameraListener mExternalCameraListener;

        CameraListener(SbCameraListener externalCameraListener) {
            // A no-op listener replaces null, so the forwarding calls below need no null checks.
            if (externalCameraListener == null) {
                externalCameraListener = new SbCameraListener() {
                    public void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing cameraFacing,
                                                    int cameraWidth, int cameraHeight) {}
                    public void didCloseCamera(SbICamera camera) {}
                    public void didFail(String reason) {}
                };
            }
            mExternalCameraListener = externalCameraListener;
        }

        @Override
        public void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing cameraFacing,
                int cameraWidth, int cameraHeight) {
            // Stored before the message is sent, so later resizes from changed() and
            // onOrientationChange reuse this size.
            mPreviewWidth = cameraWidth;
            mPreviewHeight = cameraHeight;
            // The resize goes through the main-looper handler, with the width in arg1 and the
            // height in arg2.
            mUIHandler.sendMessage(mUIHandler.obtainMessage(UIHandler.ADJUST_SUBVIEW, cameraWidth,
                                        cameraHeight, BarcodePickerInternal.this));
            mExternalCameraListener.didInitializeCamera(camera, cameraFacing, cameraWidth,
                cameraHeight);
        }

        @Override
        public void didCloseCamera(SbICamera camera) {
            mExternalCameraListener.didCloseCamera(camera);
        }

        @Override
        public void didFail(String reason) {
            mExternalCameraListener.didFail(reason);
        }
    }

    /**
     * Adapts a public ProcessFrameListener to the internal interface by passing the image's legacy
     * buffer together with its width, height and the session.
     */
    public static class ProcessFrameListenerWrapper implements InternalProcessFrameListener {

        /**
         * Returns null for a null listener, so setProcessFrameListener stores null instead of a
         * wrapper around nothing.
         */
        public static ProcessFrameListenerWrapper create(ProcessFrameListener processFrameListener) {
            if (processFrameListener == null) {
                return null;
            }
            return new ProcessFrameListenerWrapper(processFrameListener);
        }

        private ProcessFrameListener mWrappedListener;

        private ProcessFrameListenerWrapper(ProcessFrameListener wrappedListener) {
            mWrappedListener = wrappedListener;
        }

        @Override
        public void didProcess(ImageBuffer image,
                               ImageMetadata metadata,
                               ScanSessionImpl session) {
            ImageBuffer.LegacyRepresentation wrapped = image.getLegacyRepresentation();
            // An image without a legacy representation yields a null buffer, but the listener
            // still gets the dimensions and the session.
            mWrappedListener.didProcess(wrapped != null ? wrapped.buffer : null,
                    image.getWidth(), image.getHeight(), session);
        }

        ProcessFrameListener getWrappedListener() {
            return mWrappedListener;
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof ProcessFrameListenerWrapper)) {
                return false;
            }

            ProcessFrameListenerWrapper other = (ProcessFrameListenerWrapper) object;
            return mWrappedListener.equals(other.getWrappedListener());
        }

        @Override
        public int hashCode() {
            return mWrappedListener.hashCode();
        }
    }

    /**
     * Holds the picker only weakly, and every callback returns early once the picker has been
     * collected.
     */
    private static class PreviewCallback implements SbIVideoPreview.Callback {
        WeakReference<BarcodePickerInternal> mPicker;

        PreviewCallback(BarcodePickerInternal picker) {
            mPicker = new WeakReference<BarcodePickerInternal>(picker);
        }

        /**
         * Set in created and cleared in destroyed; changed ignores events while it is false.
         */
        private boolean mSurfaceCreated = false;

        public boolean isSurfaceCreated() {
            return mSurfaceCreated;
        }

        public void destroyed(SbIVideoPreview preview) {
            BarcodePickerInternal picker = mPicker.get();
            if (picker == null) {
                return;
            }
            // Cleared first, so a changed() event that follows is ignored and a later
            // startScanning will not hand the dead surface to the engine.
            mSurfaceCreated = false;

            // If we're running, close the camera and detach the destroyed preview surface.
            if (picker.mRunning) {
                // The camera is closed before the surface is detached; when the picker is not
                // running, nothing is sent to the engine.
                picker.mEngine.blockUntilCameraClosed(null);
                picker.mEngine.setPreviewSurfaceAsync(null);
            }

        }

        public void changed(SbIVideoPreview preview, int width, int height) {
            if (!mSurfaceCreated) {
                return;
            }
            BarcodePickerInternal picker = mPicker.get();
            if (picker == null) {
                return;
            }

            // Rotation is applied again on every surface change, and a resize is requested only
            // once a camera size is known.
            picker.mEngine.setPreviewRotationAsync(picker.mContainer.getContext());
            if (picker.mPreviewWidth > 0 && picker.mPreviewHeight > 0) {
                picker.mUIHandler.sendMessage(picker.mUIHandler.obtainMessage(UIHandler.ADJUST_SUBVIEW,
                        picker.mPreviewWidth, picker.mPreviewHeight, picker));
            }
        }

        public void created(SbIVideoPreview preview, int width, int height) {
            BarcodePickerInternal picker = mPicker.get();
            if (picker == null) {
                return;
            }
            // The surface goes to the engine as soon as it exists, even before scanning starts;
            // startScanning repeats this when it finds the surface already created.
            picker.mEngine.setPreviewSurfaceAsync(picker.mVideoPreview);
            picker.mEngine.setPreviewRotationAsync(picker.mContainer.getContext());
            mSurfaceCreated = true;
        }
    }

    /**
     * Moves engine state to the views. The runnables that onError and onNoCameraAccess post to the
     * UI thread set errorState; onFrameCompleted clears it on the frame thread, and so does
     * applyScanSettings.
     */
    private static class ScanStateUpdate implements ScanStateUpdateCallback {
        private boolean errorState = false;
        private WeakReference<BarcodePickerInternal> mPicker;

        ScanStateUpdate(BarcodePickerInternal picker) {
            mPicker = new WeakReference<BarcodePickerInternal>(picker);
        }

        /**
         * When an error is showing, the first completed frame posts the swap back to the overlay
         * and clears the flag at once on this thread, so later frames post nothing. The overlay
         * then gets the session, which must be a ScanSessionImpl or the cast throws.
         */
        public void onFrameCompleted(final ScanSession state) {
            final BarcodePickerInternal picker = mPicker.get();
            if (picker != null) {
                if (errorState) {
                    picker.mUIHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            picker.mErrorIndicator.setVisibility(View.INVISIBLE);
                            picker.mOverlay.setVisibility(View.VISIBLE);
                        }
                    });
                    errorState = false;
                }
                picker.mOverlay.frameCompleted((ScanSessionImpl) state);
            }
        }

        public void onError(final ContextStatusException exception) {
            final BarcodePickerInternal picker = mPicker.get();
            if (picker != null) {
                picker.mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The views are swapped only on the first error; repeated errors just
                        // refresh the indicator's text.
                        if (!errorState) {
                            picker.mOverlay.setVisibility(View.INVISIBLE);
                            picker.mErrorIndicator.setVisibility(View.VISIBLE);
                            errorState = true;
                        }
                        picker.mErrorIndicator.setText(exception);
                    }
                });
            }
        }

        public void onScanStateChanged(int status) {
            final BarcodePickerInternal picker = mPicker.get();
            if (picker != null) {
                // Only states 1 and 4 mark the overlay as actively scanning.
                switch (status) {
                    case 0:
                    case 2:
                    case 3:
                        picker.mOverlay.setScanningActive(false);
                        break;
                    case 1:
                    case 4:
                        picker.mOverlay.setScanningActive(true);
                        break;
                    // Any other status leaves the overlay's scanning state as it is.
                    default:
                        break;
                }
            }
        }

        public void onOrientationChange() {
            final BarcodePickerInternal picker = mPicker.get();
            if (picker != null) {
                // Built by hand, with the same content that obtainMessage gives elsewhere; before
                // the camera reports a size, both args are zero and the resize does nothing.
                Message msg = new Message();
                msg.what = UIHandler.ADJUST_SUBVIEW;
                msg.obj = picker;
                msg.arg1 = picker.mPreviewWidth;
                msg.arg2 = picker.mPreviewHeight;
                picker.mUIHandler.sendMessage(msg);
            }
        }

        public void onNoCameraAccess() {
            final BarcodePickerInternal picker = mPicker.get();
            if (picker != null) {
                picker.mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!errorState) {
                            picker.mOverlay.setVisibility(View.INVISIBLE);
                            picker.mErrorIndicator.setVisibility(View.VISIBLE);
                            errorState = true;
                        }
                        // Same swap as onError, but the text is the overlay's
                        // missing-camera-permission info instead of an exception.
                        picker.mErrorIndicator.setText(picker.mOverlay.getMissingCameraPermissionInfoText());
                    }
                });
            }
        }

        /**
         * Lets the engine push changed settings into the overlay.
         */
        public void updateScanSettings(ScanSettings scanSettings) {
            BarcodePickerInternal picker = mPicker.get();
            if (picker != null) {
                picker.mOverlay.updateScanSettings(scanSettings);
            }
        }
    }

    public BarcodePickerInternal(Context ctx, BarcodePickerInternalSettings config) {
        // Uses a new RelativeLayout as the container.
        this(ctx, config, new RelativeLayout(ctx));
    }

    /**
     * From API 21 on, returns the no-backup files directory; below that, the regular files
     * directory.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    File getWorkingDirectory(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ctx.getNoBackupFilesDir();
        } else {
            return ctx.getFilesDir();
        }
    }

    /**
     * A String "override_device_model" property wins. Otherwise, with matrix scan on and one of
     * three normalized models, a fixed profile name is used; in any other case Build.MODEL is
     * returned.
     */
    private static String getDeviceModel(ScanSettings scanSettings){
        Object deviceModel = scanSettings.getProperties().get("override_device_model");
        if (deviceModel != null && deviceModel instanceof String) {
            return (String) deviceModel;
        }
        if(scanSettings != null && scanSettings.isMatrixScanEnabled()) {
            String normalizedModel = DeviceProfile.normalizedModelName(Build.MODEL);
            if(DeviceProfile.isGalaxyA5(normalizedModel) ||
                    DeviceProfile.isNokia6_2018(normalizedModel) ||
                    DeviceProfile.isXcover4(normalizedModel)
            ){
                return "belritra-phase_af-initial_trigger";
            }
        }
        return Build.MODEL;
    }

    @SuppressLint("HardwareIds")
    public BarcodePickerInternal(Context ctx, BarcodePickerInternalSettings config, final RelativeLayout container) {
        mContainer = container;
        // portraitMode is true exactly when canRunPortraitPicker returns false; it is passed to
        // the engine as isLegacy and to the overlay.
        boolean portraitMode = !BarcodePicker.canRunPortraitPicker();

        // Both flags are static fields, so their values stay set for DeviceProfile use later in
        // the process; a property above zero turns each on.
        DeviceProfile.FORCE_TEXTURE_VIEW = config.getScanSettings().getProperty("forceTextureView") > 0;
        DeviceProfile.FORCE_SURFACE_VIEW = config.getScanSettings().getProperty("forceSurfaceView") > 0;

        // Initialize the engine with the app key, the package name to check it against, the active
        // ScanSettings and the SDK-persistent working directory.
        EngineSetupParams setup = new EngineSetupParams();
        // A missing app key is passed to the engine as an empty string, not null.
        setup.appKey = BelritraLicense.getAppKey() == null ? "" : BelritraLicense.getAppKey();
        setup.externalId = BelritraLicense.getExternalId();
        setup.packageName = ctx.getPackageName();
        // The engine gets a clone, so later edits to the config's settings don't reach it; the
        // device model and adjustSettings below both work on this clone.
        setup.scanSettings = config.mScanSettings.clone();
        setup.workingDirectory = getWorkingDirectory(ctx);
        String deviceModel = getDeviceModel(setup.scanSettings);
        setup.deviceProfile = DeviceProfile.create(ctx, deviceModel);
        // Reading ANDROID_ID is what the HardwareIds lint suppression on this constructor covers.
        setup.deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        setup.isLegacy = portraitMode;
        // The context is held weakly by the setup parameters.
        setup.context = new WeakReference<Context>(ctx);
        setup.deviceProfile.adjustSettings(setup.scanSettings);

        mEngine = EngineThread.getInstance();
        // initializeAsync returns without waiting, and the engine calls that follow in this
        // constructor also use its Async methods.
        mEngine.initializeAsync(setup);

        // Forwards camera events and triggers a layout adjustment once the preview size is known.
        mCameraListener = new CameraListener(config.mCameraListener);
        mEngine.addCameraListenerAsync(mCameraListener);

        // A property value of exactly 1 selects the always-highlighting overlay and ignores any
        // overlay in the config; otherwise a config overlay is used when present.
        if (config.getScanSettings().getProperty("location_highlighting_only") == 1) {
           this.mOverlay = new ScanOverlayAlwaysHighlighting(ctx, mEngine, setup.deviceProfile, portraitMode,
                config.getScanSettings());
        } else {
            this.mOverlay = config.mScanOverlay != null ? config.mScanOverlay :
                    new ScanOverlayImpl(ctx, mEngine, setup.deviceProfile, portraitMode,
                            config.getScanSettings());
        }

        this.mErrorIndicator = new ErrorIndicator(ctx);
        // Stays hidden until onError or onNoCameraAccess shows it.
        mErrorIndicator.setVisibility(View.INVISIBLE);
        mScanStateUpdate = new ScanStateUpdate(this);
        mOverlay.setViewfinderCenter(setup.scanSettings.getScanningHotSpot());

        mPreviewCallback = new PreviewCallback(this);
        // The preview receives the caller's settings, not the clone that the device profile
        // adjusted for the engine.
        mVideoPreview = SbICamera.createPreviewSurface(ctx, mPreviewCallback, setup.deviceProfile, config.mScanSettings);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Add order is draw order: preview at the bottom, overlay above it, error indicator on
        // top. All three fill the container until adjustSubviewDimensions gives a SurfaceView
        // preview its own size.
        mContainer.addView(mVideoPreview.getView(), layoutParams);
        // Called only after the container has taken the view as a child.
        mVideoPreview.releaseViewStrongRef();
        mContainer.addView(this.mOverlay, layoutParams);
        mContainer.addView(mErrorIndicator, layoutParams);
        mContainer.setBackgroundColor(Color.BLACK);
    }

    /**
     * The overlay center is updated at once, the engine gets a clone asynchronously, and the
     * preview is updated. Clearing errorState means the next error swaps the views again and
     * onFrameCompleted posts no swap back.
     */
    public void applyScanSettings(ScanSettings settings, Runnable completionHandler) {
        mOverlay.setViewfinderCenter(settings.getScanningHotSpot());
        mEngine.applyScanSettingsAsync(settings.clone(), completionHandler);
        mVideoPreview.updateScanSettings(settings);
        mScanStateUpdate.errorState = false;
    }

    public void pauseScanning(Runnable completionHandler) {
        mEngine.pauseScanningAsync(completionHandler);
    }

    public void resumeScanning(Runnable completionHandler) {
        mEngine.resumeScanningAsync(completionHandler);
    }

    /**
     * Removing the previous listener first leaves at most one scan listener from this picker with
     * the engine; the new one is added even while scanning is stopped.
     */
    public void setOnScanListener(OnScanListener listener) {
        mEngine.removeOnScanListenerAsync(mOnScanListener);
        mOnScanListener = listener;
        mEngine.addOnScanListenerAsync(listener);
    }

    /**
     * The running flag drops first, then the listeners and the scan-state callback are detached,
     * the overlay goes inactive, and the call blocks until the camera is closed, handing on the
     * completion handler.
     */
    public void stopScanning(Runnable completionHandler) {
        mRunning = false;
        // The listeners stay in their fields, so startScanning can add them again.
        removeAllListeners();
        mEngine.setScanStateUpdateCallbackAsync(null);
        mOverlay.setScanningActive(false);
        mEngine.blockUntilCameraClosed(completionHandler);
    }

    private void removeAllListeners() {
        mEngine.removeOnScanListenerAsync(mOnScanListener);
        mEngine.removeExternalProcessingListenerAsync(mProcessFrameListener);
        mEngine.removePropertyChangeListenerAsync(mPropertyChangeListener);
    }

    public void startScanning(boolean startInPausedState, Runnable completionHandler) {
        mRunning = true;
        addAllListeners();
        // The scan-state callback is attached before scanning starts, so overlay updates can flow
        // from the first frame.
        mEngine.setScanStateUpdateCallbackAsync(mScanStateUpdate);
        mEngine.startScanningAsync(startInPausedState, completionHandler);

        // If the surface was created prior to us starting scanning for the first time,
        // we need to register it with the engine on start.
        if (mPreviewCallback.isSurfaceCreated()) {
            mEngine.setPreviewSurfaceAsync(mVideoPreview);
        }
        mEngine.setPreviewRotationAsync(mContainer.getContext());
    }

    private void addAllListeners() {
        mEngine.addOnScanListenerAsync(mOnScanListener);
        mEngine.addExternalProcessingListenerAsync(mProcessFrameListener);
        mEngine.addPropertyChangeListenerAsync(mPropertyChangeListener);
    }

    public void switchTorchOn(boolean enabled) {
        mEngine.switchTorchOnAsync(enabled);
    }

    /**
     * Aspect-fill resize. Example: camera 1920x1080 on a portrait display turns into 1080x1920;
     * with a 1000x1920 container, scale_width 0.926 is below scale_height 1.0, so new_h=1920,
     * new_w=1920*1080/1920=1080 and margin_left=(1000-1080)/2=-40, cropping 40 pixels on each
     * side.
     */
    private void adjustSubviewDimensions(int camera_width, int camera_height) {
        // Zero sizes also occur before the camera reports one; returning here avoids the divisions
        // below.
        if (camera_width == 0 || camera_height == 0) {
            return;
        }

        // Device-specific workarounds for Glass and S1000
        if (Build.MODEL.equals("Glass 2 (OEM)")) {
            int tmp = camera_width;
            camera_width = camera_height;
            camera_height = tmp;
        }

        if (Build.MODEL.equals("S1000")) {
            int tmp = camera_width;
            camera_width = camera_height;
            camera_height = tmp;
        }

        int containerWidth = mContainer.getWidth();
        int containerHeight = mContainer.getHeight();

        Point size = SbSystemUtils.getDisplaySize(mContainer.getContext());
        // Swap the preview dimensions when the display is in portrait orientation.
        if (size.y > size.x) {
            int tmp = camera_width;
            camera_width = camera_height;
            camera_height = tmp;
        }

        float scale_width = (float) containerWidth / camera_width;
        float scale_height = (float) containerHeight / camera_height;
        int new_w, new_h;

        // The smaller scale picks which side fills the container, so the other side fills it or
        // overflows instead of leaving a gap.
        if (scale_width < scale_height) {
            new_h = containerHeight;
            new_w = new_h * camera_width / camera_height;
            // Rounds down to a multiple of 8, e.g. 1085 becomes 1080; the same happens to new_h
            // below.
            new_w -= new_w % 8;
        } else {
            new_w = containerWidth;
            new_h = new_w * camera_height / camera_width;
            new_h -= new_h % 8;
        }

        // The margins turn negative when the preview is larger than the container, which centers
        // the overflow.
        int margin_left = (containerWidth - new_w) / 2;
        int margin_top = (containerHeight - new_h) / 2;

        // Only a SurfaceView preview gets an explicit size; other preview views keep their
        // MATCH_PARENT parameters, but the overlay always receives the margins.
        if (mVideoPreview.getView() instanceof SurfaceView) {
            RelativeLayout.LayoutParams rParams = new RelativeLayout.LayoutParams(new_w, new_h);
            rParams.leftMargin = margin_left;
            rParams.rightMargin = margin_left;
            rParams.topMargin = margin_top;
            rParams.bottomMargin = margin_top;

            mVideoPreview.getView().setLayoutParams(rParams);
        }

        mOverlay.setPreviewMargins(margin_left, margin_top);
    }

    public ScanOverlay getOverlayView() {
        return mOverlay;
    }

    /**
     * A null listener removes the current one; create then returns null, and null is what gets
     * added.
     */
    public void setProcessFrameListener(ProcessFrameListener processFrameListener) {
        if (mProcessFrameListener != null) {
            mEngine.removeExternalProcessingListenerAsync(mProcessFrameListener);
        }
        mProcessFrameListener = ProcessFrameListenerWrapper.create(processFrameListener);
        mEngine.addExternalProcessingListenerAsync(mProcessFrameListener);
    }


    /**
     * Runs on the main looper; msg.obj carries the picker to resize, and unknown message codes are
     * ignored.
     */
    private static class UIHandler extends Handler {
        static final int ADJUST_SUBVIEW = 0;

        public UIHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ADJUST_SUBVIEW:
                    ((BarcodePickerInternal) msg.obj).adjustSubviewDimensions(msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so the handler exists before any
     * callback registered there can post to it.
     */
    private UIHandler mUIHandler = new UIHandler(Looper.getMainLooper());

    /**
     * Works only with a ScanOverlayImpl, mapping through its landscape-to-view matrix and
     * truncating, so (12.7, 5.2) becomes (12, 5); any other overlay yields null.
     */
    public Point convertPointToPickerCoordinates(Point point) {
        ScanOverlay overlay = getOverlayView();
        if (overlay instanceof ScanOverlayImpl) {
            ScanOverlayImpl overlayImpl = (ScanOverlayImpl) overlay;
            float[] result = new float[]{0f, 0f};
            overlayImpl.getLandscapeToViewTransform().mapPoints(result, new float[]{point.x, point.y});
            return new Point((int) result[0], (int) result[1]);
        } else {
            return null;
        }
    }

    public void setPinchToZoomEnabled(boolean enabled) {
        mOverlay.setPinchToZoomEnabled(enabled);
    }

    public void setPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        // Same remove-then-add swap as the scan listener, here and in the text-recognition and
        // license setters below, so each kind keeps at most one listener from this picker.
        mEngine.removePropertyChangeListenerAsync(mPropertyChangeListener);
        mPropertyChangeListener = propertyChangeListener;
        mEngine.addPropertyChangeListenerAsync(mPropertyChangeListener);
    }

    public void setTextRecognitionListener(TextRecognitionListener textRecognitionListener) {
        mEngine.removeTextRecognitionListenerAsync(mTextRecognitionListener);
        mTextRecognitionListener = textRecognitionListener;
        mEngine.addTextRecognitionListenerAsync(mTextRecognitionListener);
    }

    public void setAutoFocusOnTapEnabled(boolean enabled) {
        mOverlay.setAutoFocusOnTapEnabled(enabled);
    }

    public EngineThread getEngine() { return mEngine; }
    public View getView() { return mContainer; }

    public Parser createParserForFormat(int format) {
        // Creation is delegated to the engine, as with barcode generators below.
        return mEngine.createParserForFormat(format);
    }

    public BarcodeGenerator createBarcodeGeneratorForSymbology(int symbology) {
        return mEngine.createBarcodeGeneratorForSymbology(symbology);
    }

    public void setLicenseValidationListener(LicenseValidationListener licenseValidationListener) {
        mEngine.removeLicenseValidationListenerAsync(mLicenseValidationListener);
        mLicenseValidationListener = licenseValidationListener;
        mEngine.addLicenseValidationListenerAsync(mLicenseValidationListener);
    }
}
