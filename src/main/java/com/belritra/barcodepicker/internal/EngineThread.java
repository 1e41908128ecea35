/*
 * Runs all scanning on one daemon thread. Callers on any thread queue work, which that thread
 * executes in order, so the recognition context, the camera and the listener lists change only
 * there. initializeAsync must be queued before startScanningAsync, because starting uses the
 * context and the setup it stores. Once the camera is open, each preview frame is queued back as a
 * processFrame task whose results go to the listener lists and the scan state callback. Fields
 * that getters read from other threads are volatile.
 */
package com.belritra.barcodepicker.internal;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.util.Log;

import com.belritra.barcodepicker.LicenseValidationListener;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.PropertyChangeListener;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.ocr.TextScanner;
import com.belritra.barcodepicker.ocr.TextRecognitionListener;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.SbIVideoPreview;
import com.belritra.base.camera.SbLegacyCamera;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.generator.BarcodeGenerator;
import com.belritra.parser.Parser;
import com.belritra.recognition.BarcodeScanner;
import com.belritra.recognition.ContextStatusException;
import com.belritra.recognition.ImageDescription;
import com.belritra.recognition.RecognitionContext;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * The scanning engine: one thread that owns the recognition context and the camera. Every *Async
 * call is posted to that thread and runs there in order; completion handlers run there too.
 */
public final class EngineThread {
    private static final String TAG = "BelritraEngine";
    /** Property reported to PropertyChangeListeners: the recognition mode. */
    private static final int PROPERTY_RECOGNITION_MODE = 2;
    private static final int MODE_TEXT = 1;
    private static final int MODE_CODES = 2;

    private static EngineThread sInstance;

    /**
     * Unbounded, so post never blocks or refuses a task; tasks run strictly in the order posted.
     */
    private final LinkedBlockingQueue<Runnable> mTasks = new LinkedBlockingQueue<>();
    private final Thread mThread;

    /**
     * Copy-on-write lists let a dispatch loop iterate over a snapshot even while a change is
     * pending. Each list is modified only by engine tasks.
     */
    private final CopyOnWriteArrayList<OnScanListener> mOnScanListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<InternalProcessFrameListener> mProcessingListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<InternalProcessFrameListener> mExternalProcessingListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PropertyChangeListener> mPropertyChangeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<LicenseValidationListener> mLicenseValidationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<TextRecognitionListener> mTextRecognitionListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<SbCameraListener> mCameraListeners = new CopyOnWriteArrayList<>();

    private final ScanSessionImpl mSession = new ScanSessionImpl();
    private EngineSetupParams mSetup;
    private ScanSettings mSettings;
    private RecognitionContext mRecognitionContext;
    private BarcodeScanner mBarcodeScanner;
    private TextScanner mTextScanner;
    private ScanStateUpdateCallback mCallback;
    private SbIVideoPreview mPreview;
    private boolean mScanning = false;
    private boolean mPaused = false;
    private int mDisplayRotation = 0;
    /**
     * The last angle given to setDisplayOrientation. applyRotation compares against it to report
     * changes, and processFrame passes it on.
     */
    private int mSensorToScreenAngle = 0;

    /**
     * Volatile because getTorchState reads it off the engine thread. closeCamera clears it before
     * closing so that frames arriving later are dropped.
     */
    private volatile SbICamera mCamera;
    private volatile int mFacing = 0;
    private volatile int mRecognitionMode = MODE_CODES;
    /**
     * Null until a frame has been processed in code mode since the last initialization.
     */
    private volatile Boolean mCanHideLogo = null;
    private volatile int mLastStatus = RecognitionContext.STATUS_UNKNOWN;

    /**
     * Created lazily on first use; synchronized so concurrent callers get the same instance and
     * only one engine thread is ever started.
     */
    public static synchronized EngineThread getInstance() {
        if (sInstance == null) {
            sInstance = new EngineThread();
        }
        return sInstance;
    }

    private EngineThread() {
        mThread = new Thread(this::loop, "EngineThread");
        mThread.setDaemon(true);
        mThread.start();
    }

    private void loop() {
        while (true) {
            Runnable task;
            try {
                // take blocks while the queue is empty. An interrupt ends the loop, and no queued
                // task runs after that.
                task = mTasks.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                // A RuntimeException from one task is logged, and the loop goes on with the next
                // task, so one failure doesn't stop the engine.
                task.run();
            } catch (RuntimeException e) {
                Log.e(TAG, "An engine task failed", e);
            }
        }
    }

    private void post(Runnable task) {
        mTasks.add(task);
    }

    /**
     * Posts an action on the open camera; with no camera open by then it does nothing.
     */
    private void postToCamera(Consumer<SbICamera> action) {
        post(() -> {
            // The camera is read when the task runs, not when it is posted, so an action queued
            // before the camera closed is skipped.
            SbICamera camera = mCamera;
            if (camera != null) {
                action.accept(camera);
            }
        });
    }

    private static void run(Runnable handler) {
        if (handler != null) {
            handler.run();
        }
    }

    private <T> void addAsync(CopyOnWriteArrayList<T> listeners, T listener) {
        // A null listener is ignored without posting anything, and addIfAbsent makes a second add
        // of the same listener a no-op.
        if (listener != null) {
            post(() -> listeners.addIfAbsent(listener));
        }
    }

    private <T> void removeAsync(CopyOnWriteArrayList<T> listeners, T listener) {
        if (listener != null) {
            // Removal waits behind earlier tasks, so frames already in the queue may still call
            // the listener.
            post(() -> listeners.remove(listener));
        }
    }

    /**
     * Creates the recognition context (app key, working directory, external id) and the scanner,
     * with tracking when the settings enable matrix scan.
     */
    public void initializeAsync(EngineSetupParams setup) {
        post(() -> {
            mSetup = setup;
            mSettings = setup.scanSettings;
            Context context = setup.context.get();
            mRecognitionContext = RecognitionContext.create(context, setup.appKey, setup.workingDirectory,
                    null, setup.externalId);
            mBarcodeScanner = new BarcodeScanner(mRecognitionContext, mSettings.isMatrixScanEnabled());
            mTextScanner = new TextScanner(mSession, new Scanner.ProcessingCallback() { });
            mTextScanner.start(context);
            mCanHideLogo = null;
            // If scanning already ran on an earlier context, the new context starts its own frame
            // sequence here, because startScanningAsync only does that when scanning begins.
            if (mScanning) {
                mRecognitionContext.startNewFrameSequence();
            }
        });
    }

    public void setScanStateUpdateCallbackAsync(ScanStateUpdateCallback callback) {
        post(() -> mCallback = callback);
    }

    /**
     * Reported states: 0 stopped, 1 running, 2 started paused, 3 paused, 4 resumed.
     */
    private void notifyScanState(int state) {
        if (mCallback != null) {
            mCallback.onScanStateChanged(state);
        }
    }

    /**
     * Opens the camera and starts processing its frames, or only opens it when paused.
     */
    public void startScanningAsync(boolean startInPausedState, Runnable completionHandler) {
        post(() -> {
            // Only the first start begins a frame sequence. A later start while scanning only
            // changes the paused state, for example from paused to running.
            if (!mScanning) {
                mScanning = true;
                mRecognitionContext.startNewFrameSequence();
            }
            mPaused = startInPausedState;
            // An open camera is kept. A failed open leaves mCamera null and reports no camera
            // access, yet the scan state below is still reported.
            if (mCamera == null) {
                openCamera();
            }
            notifyScanState(startInPausedState ? 2 : 1);
            run(completionHandler);
        });
    }

    public void pauseScanningAsync(Runnable completionHandler) {
        post(() -> {
            // Pausing keeps the camera open; its frames still arrive, and processFrame drops them
            // until a resume.
            mPaused = true;
            notifyScanState(3);
            run(completionHandler);
        });
    }

    public void resumeScanningAsync(Runnable completionHandler) {
        post(() -> {
            mPaused = false;
            notifyScanState(4);
            run(completionHandler);
        });
    }

    /**
     * Stops scanning and blocks the caller until the camera is released, then runs the handler on
     * the caller's thread.
     */
    public void blockUntilCameraClosed(Runnable completionHandler) {
        Runnable stop = () -> {
            // Ending the frame sequence and reporting state 0 happen only once, but the camera is
            // closed even if scanning never started.
            if (mScanning) {
                mScanning = false;
                mPaused = false;
                mRecognitionContext.endFrameSequence();
                notifyScanState(0);
            }
            closeCamera();
        };
        // On the engine thread the stop runs at once, because posting it and then waiting would
        // block the only thread that could run it.
        if (Thread.currentThread() == mThread) {
            stop.run();
        } else {
            CountDownLatch closed = new CountDownLatch(1);
            // Queued behind all earlier tasks, so they run before the camera closes. The finally
            // releases the caller even if the stop throws.
            post(() -> {
                try {
                    stop.run();
                } finally {
                    closed.countDown();
                }
            });
            boolean interrupted = false;
            // An interrupt doesn't end the wait early; it is remembered and restored once the
            // camera is closed.
            while (closed.getCount() > 0) {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        run(completionHandler);
    }

    private void noCameraAccess() {
        if (mCallback != null) {
            mCallback.onNoCameraAccess();
        }
    }

    private void openCamera() {
        Context context = mSetup.context.get();
        // If the context was collected since setup, or the CAMERA permission is missing, no open
        // is tried and no camera access is reported.
        if (context == null
                || context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            noCameraAccess();
            return;
        }
        SbICamera.CameraFacing facing = mFacing == 1 ? SbICamera.CameraFacing.FRONT : SbICamera.CameraFacing.BACK;
        SbICamera camera;
        try {
            // Each preview frame is queued as a task, so recognition runs on the engine thread in
            // order with all other calls.
            camera = SbLegacyCamera.open(facing, mSetup.deviceProfile, (data, c) -> post(() -> processFrame(data)));
        } catch (RuntimeException e) {
            // An open failure reaches camera listeners as didFail with the exception's message,
            // then reaches the callback as no camera access.
            for (SbCameraListener listener : mCameraListeners) {
                listener.didFail(e.getMessage());
            }
            camera = null;
        }
        if (camera == null) {
            noCameraAccess();
            return;
        }
        mCamera = camera;
        if (mPreview != null) {
            camera.setPreview(mPreview);
        }
        applyRotation();
        for (SbCameraListener listener : mCameraListeners) {
            // Listeners get the preview size, which processFrame also uses as the size of every
            // frame.
            listener.didInitializeCamera(camera, facing, camera.getPreviewWidth(), camera.getPreviewHeight());
        }
    }

    private void closeCamera() {
        SbICamera camera = mCamera;
        if (camera != null) {
            // Cleared before close, so frames still queued from the closing camera find no camera
            // and are dropped.
            mCamera = null;
            camera.close();
            for (SbCameraListener listener : mCameraListeners) {
                listener.didCloseCamera(camera);
            }
        }
    }

    public void setPreviewSurfaceAsync(SbIVideoPreview preview) {
        post(() -> {
            mPreview = preview;
            // The surface is stored even when no camera is open, so openCamera attaches it later.
            // A null surface is stored but never passed to a camera.
            if (mCamera != null && preview != null) {
                mCamera.setPreview(preview);
            }
        });
    }

    public void setPreviewRotationAsync(Context context) {
        int rotation = SbSystemUtils.getDisplayRotation(context);
        post(() -> {
            mDisplayRotation = rotation;
            applyRotation();
        });
    }

    /**
     * Turns the preview by the angle from the sensor to the screen (mirrored for a front camera)
     * and tells the callback when that angle changed.
     */
    private void applyRotation() {
        SbICamera camera = mCamera;
        if (camera == null) {
            return;
        }
        // Back camera, sensor 90, display rotation 0: (90 - 0 + 360) % 360 = 90. Front camera,
        // sensor 270, display rotation 90: (360 - (270 + 90) % 360) % 360 = 0; the outer % 360
        // turns 360 into 0.
        int angle = camera.getFacing() == SbICamera.CameraFacing.FRONT
                ? (360 - (camera.getSensorOrientation() + mDisplayRotation) % 360) % 360
                : (camera.getSensorOrientation() - mDisplayRotation + 360) % 360;
        camera.setDisplayOrientation(angle);
        // mSensorToScreenAngle starts at 0, so a first camera at 90 triggers onOrientationChange,
        // while reopening at the same angle does not.
        if (angle != mSensorToScreenAngle) {
            mSensorToScreenAngle = angle;
            if (mCallback != null) {
                mCallback.onOrientationChange();
            }
        }
    }

    /**
     * Runs one preview frame through recognition, then tells the OnScanListeners (new codes), the
     * processing listeners, the external processing listeners and last the callback.
     */
    private void processFrame(byte[] data) {
        SbICamera camera = mCamera;
        // Frames are dropped while stopped, paused or closed, including frames queued before one
        // of these changes.
        if (!mScanning || mPaused || camera == null) {
            return;
        }
        int width = camera.getPreviewWidth();
        int height = camera.getPreviewHeight();
        // Width and height come from the camera's current preview size, not from the length of the
        // byte array.
        ImageBuffer image = new ImageBuffer(data, width, height);
        ImageMetadata metadata = new ImageMetadata();
        metadata.setTimestamp(System.nanoTime());
        metadata.setTorchEnabled(camera.getTorchState() == 2);
        metadata.setBufferToNaturalOrientation(camera.getSensorOrientation());
        // Text mode hands the frame to the text scanner and skips the code listeners, the session
        // update and the callback.
        if (mRecognitionMode == MODE_TEXT) {
            mTextScanner.processFrameAsync(new Scanner.CapturedFrame(image, metadata), mSensorToScreenAngle);
            return;
        }
        try {
            mRecognitionContext.processFrame(new ImageDescription(width, height), data);
        } catch (ContextStatusException e) {
            // A failed frame stores its status for requiresGoingOnline and requiresInternetAccess
            // and marks the logo as not hideable. It then ends without a session update or scan
            // listeners.
            mLastStatus = e.getStatus();
            mCanHideLogo = false;
            for (LicenseValidationListener listener : mLicenseValidationListeners) {
                listener.failedToValidateLicense(e.getMessage());
            }
            if (mCallback != null) {
                mCallback.onError(e);
            }
            return;
        }
        mLastStatus = RecognitionContext.STATUS_SUCCESS;
        mCanHideLogo = true;
        // The session takes the scanner's results together with the matrix-scan flag, the current
        // preview angle and the frame size.
        mSession.update(mBarcodeScanner.getNewlyRecognizedCodes(), mBarcodeScanner.getNewlyLocalizedCodes(),
                mBarcodeScanner.getTrackedCodes(), mSettings.isMatrixScanEnabled(), mSensorToScreenAngle,
                width, height);
        // Scan listeners hear only of frames with at least one newly recognized code, while the
        // processing listeners and the callback get every processed frame.
        if (!mSession.getNewlyRecognizedCodes().isEmpty()) {
            for (OnScanListener listener : mOnScanListeners) {
                listener.didScan(mSession);
            }
        }
        for (InternalProcessFrameListener listener : mProcessingListeners) {
            listener.didProcess(image, metadata, mSession);
        }
        for (InternalProcessFrameListener listener : mExternalProcessingListeners) {
            listener.didProcess(image, metadata, mSession);
        }
        if (mCallback != null) {
            mCallback.onFrameCompleted(mSession);
        }
    }

    /**
     * The device profile adjusts the settings; a change of matrix scan gives a new scanner.
     */
    public void applyScanSettingsAsync(ScanSettings settings, Runnable completionHandler) {
        post(() -> {
            // The device profile sees the settings before they are compared and stored. The
            // caller's object itself is kept, not a copy.
            mSetup.deviceProfile.adjustSettings(settings);
            // Compared with the settings in use, so turning matrix scan on or off builds a new
            // scanner with the new flag.
            boolean trackingChanged = settings.isMatrixScanEnabled() != mSettings.isMatrixScanEnabled();
            mSettings = settings;
            if (trackingChanged) {
                mBarcodeScanner = new BarcodeScanner(mRecognitionContext, settings.isMatrixScanEnabled());
            }
            if (mCallback != null) {
                mCallback.updateScanSettings(settings);
            }
            run(completionHandler);
        });
    }

    /**
     * @return 0 no torch, 1 off, 2 on
     */
    public int getTorchState() {
        // Read directly, without the queue, so it reflects whichever camera is open at the moment
        // of the call.
        SbICamera camera = mCamera;
        return camera == null ? 0 : camera.getTorchState();
    }

    public void switchTorchOnAsync(boolean enabled) {
        postToCamera(camera -> camera.switchTorchOn(enabled));
    }

    /**
     * @return 0 back, 1 front
     */
    public int getCameraFacingDirection() {
        return mFacing;
    }

    /**
     * Reopens an open camera on the given side (0 back, 1 front).
     */
    public void setCameraFacingDirectionAsync(int facing) {
        post(() -> {
            if (facing == mFacing) {
                return;
            }
            mFacing = facing;
            // With the camera closed, only the side is stored for the next openCamera. An open
            // camera is closed and reopened, so camera listeners get didCloseCamera, then
            // didInitializeCamera.
            if (mCamera != null) {
                closeCamera();
                openCamera();
            }
        });
    }

    /**
     * @return 1 text, 2 codes
     */
    public int getRecognitionMode() {
        return mRecognitionMode;
    }

    public void setRecognitionModeAsync(int mode) {
        post(() -> {
            // Listeners are told only of real changes, with property 2 and the new mode. Frames
            // run in whatever mode is current when their task runs.
            if (mode != mRecognitionMode) {
                mRecognitionMode = mode;
                for (PropertyChangeListener listener : mPropertyChangeListeners) {
                    listener.onPropertyChange(PROPERTY_RECOGNITION_MODE, mode);
                }
            }
        });
    }

    /**
     * Focuses at a point in the unit square of the landscape preview.
     */
    public void autoFocusAtPointAsync(PointF point) {
        postToCamera(camera -> camera.focusAt(point));
    }

    /**
     * @param level from 0 (no zoom) to 1 (the camera's largest zoom)
     */
    public void setZoomAsync(float level) {
        postToCamera(camera -> camera.setZoom(level));
    }

    /**
     * Null until a frame was processed, then whether that frame was licensed.
     */
    public Boolean canHideLogo() {
        return mCanHideLogo;
    }

    public boolean requiresGoingOnline() {
        return mLastStatus == RecognitionContext.STATUS_NO_NETWORK_CONNECTION;
    }

    /**
     * True after the licence server refused the licence.
     */
    public boolean requiresInternetAccess() {
        int status = mLastStatus;
        return status == RecognitionContext.STATUS_VALIDATION_FAILED
                || status == RecognitionContext.STATUS_LICENSE_VALIDATION_FAILED_400
                || status == RecognitionContext.STATUS_LICENSE_VALIDATION_FAILED_403;
    }

    public Parser createParserForFormat(int format) {
        return new Parser(format);
    }

    public BarcodeGenerator createBarcodeGeneratorForSymbology(int symbology) {
        return new BarcodeGenerator(symbology);
    }

    public void addOnScanListenerAsync(OnScanListener listener) { addAsync(mOnScanListeners, listener); }
    public void removeOnScanListenerAsync(OnScanListener listener) { removeAsync(mOnScanListeners, listener); }
    public void addProcessingListenerAsync(InternalProcessFrameListener listener) { addAsync(mProcessingListeners, listener); }
    public void removeProcessingListenerAsync(InternalProcessFrameListener listener) { removeAsync(mProcessingListeners, listener); }
    public void addExternalProcessingListenerAsync(InternalProcessFrameListener listener) { addAsync(mExternalProcessingListeners, listener); }
    public void removeExternalProcessingListenerAsync(InternalProcessFrameListener listener) { removeAsync(mExternalProcessingListeners, listener); }
    public void addPropertyChangeListenerAsync(PropertyChangeListener listener) { addAsync(mPropertyChangeListeners, listener); }
    public void removePropertyChangeListenerAsync(PropertyChangeListener listener) { removeAsync(mPropertyChangeListeners, listener); }
    public void addLicenseValidationListenerAsync(LicenseValidationListener listener) { addAsync(mLicenseValidationListeners, listener); }
    public void removeLicenseValidationListenerAsync(LicenseValidationListener listener) { removeAsync(mLicenseValidationListeners, listener); }
    public void addTextRecognitionListenerAsync(TextRecognitionListener listener) { addAsync(mTextRecognitionListeners, listener); }
    public void removeTextRecognitionListenerAsync(TextRecognitionListener listener) { removeAsync(mTextRecognitionListeners, listener); }
    /**
     * A camera listener added after the camera opened is not told of that opening, only of later
     * events.
     */
    public void addCameraListenerAsync(SbCameraListener listener) { addAsync(mCameraListeners, listener); }
}
