/*
 * Draws the scanning overlay on top of a camera preview: a viewfinder, highlights around decoded
 * barcodes, and torch and camera-switch buttons. It also turns short taps into focus requests and
 * passes every touch to a zoom gesture detector. Engine and camera callbacks (frameCompleted,
 * didInitializeCamera, didCloseCamera, the torch observer, updateScanSettings) only post messages
 * to a handler created on the constructing thread's looper, and the handler updates the view state
 * there. The handler tracks the preview size, rotation and mirroring and rebuilds the
 * landscape-to-view matrix used to draw the indicators. It also triggers beep and vibration
 * feedback. setGuiStyle swaps the viewfinder and indicator objects, and the remaining setters
 * forward appearance and feedback options to those objects or to the buttons.
 */
package com.belritra.barcodepicker.internal.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.belritra.barcodepicker.PropertyChangeListener;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.barcodepicker.internal.ScanOverlayInternal;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.gui.indicator.BarcodeIndicator;
import com.belritra.barcodepicker.internal.gui.indicator.BaseBarcodeIndicator;
import com.belritra.barcodepicker.internal.gui.indicator.DebugTrackedBarcodeIndicatorCoordinator;
import com.belritra.barcodepicker.internal.gui.indicator.TrackedBarcodeIndicatorCoordinator;
import com.belritra.barcodepicker.internal.gui.view.CameraButton;
import com.belritra.barcodepicker.internal.gui.view.OCRButton;
import com.belritra.barcodepicker.internal.gui.view.TorchButton;
import com.belritra.barcodepicker.internal.gui.viewfinder.LaserLine;
import com.belritra.barcodepicker.internal.gui.viewfinder.ViewFinder;
import com.belritra.barcodepicker.internal.gui.viewfinder.ViewFinderBase;
import com.belritra.barcodepicker.ocr.RecognizedText;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.geometry.SbRectFUtils;
import com.belritra.base.geometry.SbRectangle;
import com.belritra.base.system.SbSystemUtils;
import com.belritra.base.util.Observer;
import com.belritra.recognition.Barcode;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class ScanOverlayImpl extends ScanOverlayInternal implements SbCameraListener {

    /**
     * Keys of the color map shared with the viewfinder. DEFAULT is written by setViewfinderColor.
     * RECOGNIZED is written by setViewfinderDecodedColor and is also pushed to the code indicator,
     * both there and whenever setGuiStyle runs.
     */
    public enum HighlightingState {
        DEFAULT, RECOGNIZED
    }

    /**
     * Holds the overlay only through a weak reference, so queued or delayed messages (such as the
     * 1000 ms hide) do not keep a discarded view alive. Messages that arrive after the view is
     * collected are dropped at the null check.
     */
    private static final class BarcodeOverlayMessageHandler extends Handler {

        /**
         * Message codes only need to be distinct from each other; their numeric order has no
         * meaning.
         */
        static final int FRAME_COMPLETED = 0;
        static final int HIDE_BARCODE_INDICATOR = 1;
        static final int DID_SCAN_BARCODE = 2;
        static final int DID_RECOGNIZE_TEXT = 10;
        static final int INITIALIZED_CAMERA = 3;
        static final int CLOSED_CAMERA = 4;
        static final int INVALIDATE = 6;
        static final int UPDATE_VIEWFINDER_ACTIVE = 7;
        static final int ROTATION_CHANGED = 8;
        static final int UPDATE_OCR_STATE = 9;
        static final int UPDATE_TORCH_STATE = 11;
        static final int UPDATE_TRANSFORM = 12;

        WeakReference<ScanOverlayImpl> mView;

        BarcodeOverlayMessageHandler(ScanOverlayImpl view) {
            mView = new WeakReference<>(view);
        }


        public void handleMessage(Message msg) {
            ScanOverlayImpl view = mView.get();

            if (view == null) {
                return;
            }

            switch (msg.what) {
                case BarcodeOverlayMessageHandler.FRAME_COMPLETED:

                // arg1 and arg2 carry the preview size of the finished frame. The matrix is
                // rebuilt only when that size changes. For example, the first frame at 1280x720
                // replaces the initial 0x0 and builds the matrix, and later 1280x720 frames skip
                // the rebuild.
                if (msg.arg1 != view.mPreviewWidth || msg.arg2 != view.mPreviewHeight) {
                    view.mPreviewWidth = msg.arg1;
                    view.mPreviewHeight = msg.arg2;
                    view.updateTransform(view.mLastRotation, view.getWidth(), view.getHeight(),
                                         view.mPreviewWidth, view.mPreviewHeight);
                }

                // Retried on every frame because the engine can answer canHideLogo with null until
                // it knows the answer, and a pending logo request stays stored until it gets a
                // non-null answer.
                view.adjustLogoToDesiredVisibility();
                view.updateIndicator((FrameCompletedContainer)msg.obj);
                break;

                case BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR:
                view.hideIndicator();
                break;

                case BarcodeOverlayMessageHandler.INITIALIZED_CAMERA:
                showTestLicenseOrGoOnlineBanner(view);

                view.mCameraButton.setEnabled(true);
                view.mCameraButton.setCameraFacingDirection(view.mEngineThread.getCameraFacingDirection());
                // The preview is mirrored horizontally for facing direction 1
                boolean newMirrorHorizontally = view.mEngineThread.getCameraFacingDirection() == 1;
                // The matrix is rebuilt only when the mirroring actually flips. This call uses the
                // camera size sent with the message rather than the stored preview size, which the
                // next FRAME_COMPLETED with a different size replaces anyway.
                if (newMirrorHorizontally != view.mMirrorHorizontally) {
                    view.mMirrorHorizontally = newMirrorHorizontally;
                    view.updateTransform(
                        view.mLastRotation, view.getWidth(), view.getHeight(), msg.arg1, msg.arg2);
                }
                // Beep resources are loaded once a camera is ready and are released again by the
                // CLOSED_CAMERA case.
                view.mScanFeedback.ensureBeepResourcesLoaded(view.getContext());
                view.invalidate();
                break;

                case BarcodeOverlayMessageHandler.CLOSED_CAMERA:
                view.invalidate();
                view.mScanFeedback.freeResources();
                break;

                case BarcodeOverlayMessageHandler.INVALIDATE:
                view.invalidate();
                break;

                case BarcodeOverlayMessageHandler.UPDATE_VIEWFINDER_ACTIVE:
                // obj is the boxed Boolean sent by setScanningActive. When this handler runs on
                // the main looper, that call now takes the direct branch instead of posting again.
                view.setScanningActive((Boolean)msg.obj);
                break;

                case BarcodeOverlayMessageHandler.ROTATION_CHANGED:
                // arg1 is the sensor-to-screen angle from frameCompleted. It becomes the rotation
                // that updateTransform passes to postRotate.
                view.mLastRotation = msg.arg1;
                view.updateTransform(
                    view.mLastRotation, view.getWidth(), view.getHeight(),
                    view.mPreviewWidth, view.mPreviewHeight);
                break;

                case BarcodeOverlayMessageHandler.UPDATE_OCR_STATE:
                    Log.i("BelritraSDK", String.format("UPDATE_OCR_STATE: %d", msg.arg1));
                    // When there is no OCR button, the state change is only logged.
                    if (view.mOcrButton != null) {
                        view.mOcrButton.setState(msg.arg1 == 1 ? "on" : "off");
                    }
                    break;

                case BarcodeOverlayMessageHandler.DID_RECOGNIZE_TEXT:
                    view.mScanFeedback.handleSuccessfulScan();
                    break;

                case BarcodeOverlayMessageHandler.UPDATE_TORCH_STATE:
                    // arg2 is the new torch value from TorchObserver; the old value in arg1 is not
                    // used. A relayout lets a change in button visibility take effect at once.
                    view.mTorchButton.setTorchAvailability(msg.arg2);
                    view.relayoutChildren();
                    break;

                case BarcodeOverlayMessageHandler.UPDATE_TRANSFORM:
                    view.updateTransform(view.mLastRotation, view.getWidth(), view.getHeight(),
                            view.mPreviewWidth, view.mPreviewHeight);
                    break;
            }
        }
    }

    /**
     * Replaced by setGuiStyle (a BarcodeIndicator or a tracking coordinator). It is drawn in
     * preview coordinates through mLandscapeToViewTransform.
     */
    protected BaseBarcodeIndicator mCodeIndicator;

    /**
     * Registered with the camera in didInitializeCamera and removed in didCloseCamera. Each change
     * is forwarded as a message so the torch button is updated on the handler's thread.
     */
    private static class TorchObserver implements Observer<Integer> {

        private WeakReference<ScanOverlayImpl> mView;

        TorchObserver(ScanOverlayImpl view) {
            mView = new WeakReference<>(view);
        }

        @Override
        public void onChange(Integer oldValue, Integer newValue) {
            ScanOverlayImpl view = mView.get();
            if (view == null) {
                return;
            }
            view.mHandler.sendMessage(view.mHandler.obtainMessage(
                BarcodeOverlayMessageHandler.UPDATE_TORCH_STATE, oldValue, newValue));
        }
    }

    /**
     * Drawn next to the code indicator but shown only while mDebugMode is true, which the
     * "overlayDebug" property sets.
     */
    private BaseBarcodeIndicator mDebugCodeIndicator;
    private boolean mDebugMode = false;

    private final Handler mHandler;
    private final EngineThread mEngineThread;
    private final ScanFeedback mScanFeedback;
    private final ZoomGestureDetector mZoomDetector;
    private final TorchButton mTorchButton;
    private final CameraButton mCameraButton;
    private final OCRButton mOcrButton;
    private final boolean mIsLegacy;
    /**
     * Normalized section of the preview (0..1 on each axis) taken from the scan settings,
     * defaulting to the full preview. updateTransform reads only its height and top.
     */
    private RectF mPreviewSection = new RectF(0, 0, 1, 1);
    private boolean mMirrorHorizontally = false;
    private boolean mMirrorVertically = false;

    private boolean mTrackingAnimationDisabled =false;

    /**
     * Maps preview pixel coordinates in landscape sensor orientation to view pixels. It is applied
     * in onDraw and exposed through getLandscapeToViewTransform.
     */
    protected final Matrix mLandscapeToViewTransform = new Matrix();
    /**
     * Maps touch points in view pixels back to the rotated unit square, so that autofocus receives
     * coordinates between 0 and 1.
     */
    private final Matrix mViewToLandscapeTransform = new Matrix();
    private int mPreviewWidth = 0;

    private int mPreviewHeight = 0;

    /**
     * Starts at -1, so the first frame, whatever its angle, sends ROTATION_CHANGED.
     */
    private int mLastRotation = -1;

    private final Map<HighlightingState,Integer> mHighlightingColors;
    /**
     * Tracking highlight colors keyed by tracked-code state. They are kept even when no tracking
     * coordinator exists and are handed to one when style 3 creates it.
     */
    private final Map<Integer,Integer> mTrackingHighlightingColors;

    private boolean mShowBarcodeLocations = true;
    /**
     * Pending logo request: null means nothing pending. It is cleared once the engine says whether
     * the logo may be hidden.
     */
    private Boolean mDesiredLogoVisible = null;
    private boolean mLogoVisible = true;

    private int mPreviewMarginVertical = 0;
    private int mPreviewMarginHorizontal = 0;

    private int mCameraButtonVisibility = VISIBLE;

    /**
     * Last laid-out size, so onLayout re-places the buttons only when the dimensions actually
     * change.
     */
    private int mPreviousWidth = 0;

    private int mPreviousHeight = 0;

    private ViewFinderBase mViewFinder;

    private int mGuiStyle;

    private boolean mAutoFocusOnTapEnabled = true;

    private String mMissingCameraPermissionInfoText = "The Barcode Picker was unable to access the device's camera.\n\nGo to the App's Settings check that it has permission to use the camera.";

    /**
     * A single instance is kept so that stopObservingTorch receives the same object that
     * observeTorch registered.
     */
    private Observer<Integer> mTorchObserver = new TorchObserver(this);

    public ScanOverlayImpl(
            Context context, EngineThread engine, DeviceProfile deviceProfile,
            boolean isLegacy, ScanSettings settings) {

        super(context);

        mPreviewSection = getPreviewSection(settings);
        // Any property value above zero enables vertical mirroring.
        mMirrorVertically = settings.getProperty("mirror_preview_vertically") > 0;
        mTrackingAnimationDisabled = isTrackingAnimationDisabled(settings);

        // The handler binds to the looper of the thread running this constructor, and every later
        // callback posts to it.
        mHandler = new BarcodeOverlayMessageHandler(this);
        mEngineThread = engine;
        mIsLegacy = isLegacy;

        mHighlightingColors = new HashMap<HighlightingState,Integer>();
        mTrackingHighlightingColors = new HashMap<Integer,Integer>();

        mCodeIndicator = new BarcodeIndicator(context);
        mDebugCodeIndicator = new BarcodeIndicator(context);
        mViewFinder = new ViewFinder(context, isLegacy, 0);

        // Both indicators start hidden until setGuiStyle or a recognized code makes them visible.
        mCodeIndicator.setVisible(false);
        mDebugCodeIndicator.setVisible(false);

        mEngineThread.addCameraListenerAsync(this);

        mTorchButton = new TorchButton(context, isLegacy);
        mTorchButton.setOnClickListener(new TorchSwitchButtonListener());
        // The view usually has no size yet while it is being constructed. onLayout re-places the
        // buttons once a real size arrives.
        mTorchButton.adjustPlacement(getWidth(), getHeight());
        addView(mTorchButton);

        mCameraButton = new CameraButton(
            context, isLegacy, deviceProfile.isTablet(),
            deviceProfile.hasBackCamera() && deviceProfile.hasFrontCamera());
        mCameraButton.setOnClickListener(new CameraSwitchButtonListener());
        mCameraButton.adjustPlacement(getWidth(), getHeight());
        addView(mCameraButton);

        // The listener is created but never registered, so the OCR button stays unused.
        PropertyChangeListener ocrPropertyChangeListener = new PropertyChangeListener() {
            @Override
            public void onPropertyChange(int property, int value) {
                if (property == 2) {
                    Log.i("BelritraSDK", String.format("send message OCR state: %d", value));
                    mHandler.sendMessage(
                        mHandler.obtainMessage(BarcodeOverlayMessageHandler.UPDATE_OCR_STATE, value, 0));
                }
            }
        };
        mOcrButton = null;

        // Turns off the ViewGroup default of skipping onDraw; without this call the viewfinder and
        // indicators would never be drawn.
        setWillNotDraw(false);

        mScanFeedback = new ScanFeedback(context);
        mZoomDetector = new ZoomGestureDetector(context, mEngineThread);

    }

    /**
     * Returns false when the key is absent. A present value is cast to Boolean, so it must hold
     * one.
     */
    private boolean isTrackingAnimationDisabled(ScanSettings scanSettings) {
        Map<String, Object> scanSettingsProperties = scanSettings.getProperties();
        return scanSettingsProperties.containsKey("disable_tracking_animations") && (Boolean) scanSettingsProperties.get("disable_tracking_animations");
    }
    public Matrix getLandscapeToViewTransform() {
        return mLandscapeToViewTransform;
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Visibility is re-applied on every layout, but the buttons are re-placed only when the
        // width or height differs from the last layout.
        this.mCameraButton.setVisibilityIfAvailable(this.mCameraButtonVisibility);

        if ((this.mPreviousHeight != getHeight()) || (this.mPreviousWidth != getWidth())) {
            this.mPreviousWidth = getWidth();
            this.mPreviousHeight = getHeight();

            this.mTorchButton.adjustPlacement(getWidth(), getHeight());
            this.mCameraButton.adjustPlacement(getWidth(), getHeight());
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mViewFinder.onSizeChanged(w, h);

        // Takes the rotation from the display rather than from mLastRotation and does not store
        // it, so the next frame's sensor angle can still send ROTATION_CHANGED.
        int rotation = SbSystemUtils.getDisplayRotation(getContext());
        updateTransform(rotation, w, h, mPreviewWidth, mPreviewHeight);
        invalidate();
    }

    /**
     * Builds the transform as a chain of steps: scale preview pixels to the unit square, mirror,
     * rotate about the center, scale to the view minus twice each margin, then shift. For example,
     * a 640x480 preview in a 1080x1920 view at rotation 90 with no margins maps preview point
     * (640,0) to (1,0), rotates it to (1,1), and scales it to view point (1080,1920).
     */
    private void updateTransform(int rotation, final int width, int height,
                                 final int previewWidth, final int previewHeight) {
        mLandscapeToViewTransform.reset();
        mViewToLandscapeTransform.reset();

        // With no known preview size, both matrices stay at identity after the reset, so
        // indicators draw in raw coordinates until the first frame reports a size.
        if (previewWidth == 0 || previewHeight == 0) {
            return;
        }

        float fwidth = width - 2 * mPreviewMarginHorizontal;
        float fheight = height - 2 * mPreviewMarginVertical;

        // Scale the landscape-oriented preview onto the unit rectangle
        mLandscapeToViewTransform.postScale(1f / previewWidth, 1f / previewHeight);

        // Mirror horizontally if we're using the front-facing camera
        if (mMirrorHorizontally) {
            mLandscapeToViewTransform.postScale(-1, 1, 0.5f, 0.5f);
        }

        // Rotate the unit rectangle (still landscape-oriented)
        mLandscapeToViewTransform.postRotate(rotation, 0.5f, 0.5f);

        // Scale the unit rectangle to match the view's size
        mLandscapeToViewTransform.postScale(fwidth, fheight);

        // Shift the preview to its correct position, based on the preview section.
        if (mPreviewSection.height() < 1) {

            Log.i("CASE_SCAN_OVERLAY", "Scan overlay transformation, mPreviewSection = " + mPreviewSection);
            mLandscapeToViewTransform.postTranslate(
                mPreviewMarginHorizontal, -mPreviewSection.top * fheight);
        } else {
            mLandscapeToViewTransform.postTranslate(
                mPreviewMarginHorizontal, mPreviewMarginVertical);
        }

        // Mirror vertically if this is requested
        if (mMirrorVertically) {
            // Scaling y by -1 and then moving down by the view height maps y to height - y, which
            // flips the view about its horizontal middle.
            mLandscapeToViewTransform.postScale(1, -1);
            mLandscapeToViewTransform.postTranslate(0, height);
        }

        // Create the inverse transformation matrix
        mViewToLandscapeTransform.postTranslate(-mPreviewMarginHorizontal, -mPreviewMarginVertical);
        mViewToLandscapeTransform.postScale(1 / fwidth, 1 / fheight);
        mViewToLandscapeTransform.postRotate(360 - rotation, 0.5f, 0.5f);
    }

    /**
     * Forwards the camera size in arg1 and arg2 so the handler can rebuild the matrix if mirroring
     * changes. The torch observer is registered directly on the calling thread.
     */
    public void didInitializeCamera(
        SbICamera camera, SbICamera.CameraFacing direction, int width, int height) {

        mHandler.sendMessage(
            mHandler.obtainMessage(BarcodeOverlayMessageHandler.INITIALIZED_CAMERA, width, height));

        camera.observeTorch(mTorchObserver);
    }

    public void didCloseCamera(SbICamera camera) {
        mHandler.sendEmptyMessage(BarcodeOverlayMessageHandler.CLOSED_CAMERA);
        camera.stopObservingTorch(mTorchObserver);
    }

    public void didFail(String message) {
        // Not used
    }

    /**
     * Every event goes to the zoom detector. An ACTION_UP that comes less than 100 ms after the
     * down is also treated as a tap: a 60 ms press focuses, while a 150 ms press only reaches the
     * zoom detector. Returning true keeps the rest of the gesture coming to this view.
     */
    public boolean onTouchEvent(MotionEvent e) {
        float[] point = { e.getX(), e.getY() };
        mViewToLandscapeTransform.mapPoints(point);

        if (mAutoFocusOnTapEnabled && e.getAction() == MotionEvent.ACTION_UP &&
                (e.getEventTime() - e.getDownTime()) < 100) {
            mEngineThread.autoFocusAtPointAsync(new PointF(point[0], point[1]));
            performClick();
        }
        mZoomDetector.onTouchEvent(e);
        return true;
    }

    @Override
    public boolean performClick() {
        // Calls super so click listeners and accessibility events still fire for the tap handled
        // in onTouchEvent.
        super.performClick();
        return true;
    }

    protected void onDraw(Canvas canvas) {
        // The viewfinder draws in view pixels, before the canvas matrix is changed.
        mViewFinder.draw(canvas);

        canvas.save();
        // Indicator locations are in preview coordinates, so the matrix is applied only for them.
        // The restore keeps it from affecting child views drawn after onDraw.
        canvas.concat(mLandscapeToViewTransform);

        mCodeIndicator.draw(canvas);
        mDebugCodeIndicator.draw(canvas);

        canvas.restore();
    }

    /**
     * Posts up to four messages for one frame. The handler processes them in order, so
     * ROTATION_CHANGED is applied before the FRAME_COMPLETED of the same frame rebuilds the matrix
     * and updates the indicator. FRAME_COMPLETED is sent even when no code was decoded.
     */
    public void frameCompleted(ScanSessionImpl session) {
        List<Barcode> newlyDecoded = session.getAllNonRejectedCodesAndClearRejectionStatus();
        if (!newlyDecoded.isEmpty()) {
            mHandler.sendMessage(
                mHandler.obtainMessage(
                    BarcodeOverlayMessageHandler.DID_SCAN_BARCODE, newlyDecoded));
        }
        RecognizedText newlyRecognizedText = session.getNewlyRecognizedText();
        if (newlyRecognizedText != null && !newlyRecognizedText.isRejected()) {
            mHandler.sendMessage(
                    mHandler.obtainMessage(
                            BarcodeOverlayMessageHandler.DID_RECOGNIZE_TEXT));
        }

        // Compared with mLastRotation as it stands on this thread, so a change can be posted more
        // than once before the handler stores it. Repeated messages just set the same value.
        if (session.getSensorToScreenAngle() != mLastRotation) {
            mHandler.sendMessage(
                mHandler.obtainMessage(
                    BarcodeOverlayMessageHandler.ROTATION_CHANGED,
                    session.getSensorToScreenAngle(), 0));
        }

        FrameCompletedContainer frameCompletedContainer = new FrameCompletedContainer(
                newlyDecoded, session.isTrackingEnabled(), session.didSeeNewTrack());
        mHandler.sendMessage(
            mHandler.obtainMessage(
                BarcodeOverlayMessageHandler.FRAME_COMPLETED,
                session.getPreviewWidth(), session.getPreviewHeight(), frameCompletedContainer));
    }


    public void setGuiStyle(int guiStyle) {

        // Asking for the current style again does nothing. mGuiStyle starts at 0 and the
        // constructor already creates a default ViewFinder, so setGuiStyle(0) on a new overlay is
        // a no-op.
        if (mGuiStyle == guiStyle) return;

        // Cancels a pending hide so it cannot hide the indicator set up for the new style.
        mHandler.removeMessages(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR);

        // Tracking coordinators are removed as engine processing listeners before they can be
        // replaced. Styles 1, 2 and 4 keep the existing indicator objects, so a coordinator from
        // style 3 then stays in place without a listener.
        if (mCodeIndicator instanceof TrackedBarcodeIndicatorCoordinator){
            mEngineThread.removeProcessingListenerAsync((TrackedBarcodeIndicatorCoordinator) mCodeIndicator);
        }
        if (mDebugCodeIndicator instanceof TrackedBarcodeIndicatorCoordinator){
            mEngineThread.removeProcessingListenerAsync((TrackedBarcodeIndicatorCoordinator) mDebugCodeIndicator);
        }

        mGuiStyle = guiStyle;
        // Each new viewfinder receives the previous one. A style value outside 0 to 4 is still
        // stored but leaves the viewfinder and indicators unchanged.
        if (guiStyle == 1) {
            // Laser line
            mViewFinder = new LaserLine(getContext(), mIsLegacy, mViewFinder, guiStyle);
            mViewFinder.setShouldDrawIndicator(true);
            mShowBarcodeLocations = true;
        } else if (guiStyle == 0) {
            // Default viewfinder
            mViewFinder = new ViewFinder(getContext(), mIsLegacy, mViewFinder, guiStyle);
            mCodeIndicator = new BarcodeIndicator(getContext());
            mDebugCodeIndicator = new BarcodeIndicator(getContext());
            mViewFinder.setShouldDrawIndicator(true);
            mShowBarcodeLocations = true;
        } else if (guiStyle == 2) {
            // No viewfinder and no barcode locations
            mViewFinder = new ViewFinder(getContext(), mIsLegacy, mViewFinder, guiStyle);
            mShowBarcodeLocations = false;
            mViewFinder.setShouldDrawIndicator(false);
        } else if (guiStyle == 3) {
            // Tracking of multiple barcodes

            mViewFinder = new ViewFinder(getContext(), mIsLegacy, mViewFinder, guiStyle);

            TrackedBarcodeIndicatorCoordinator trackedBarcodeIndicatorCoordinator = new TrackedBarcodeIndicatorCoordinator(getContext(),this, mTrackingAnimationDisabled);
            trackedBarcodeIndicatorCoordinator.setColors(mTrackingHighlightingColors);
            mEngineThread.addProcessingListenerAsync(trackedBarcodeIndicatorCoordinator);
            mCodeIndicator = trackedBarcodeIndicatorCoordinator;


            TrackedBarcodeIndicatorCoordinator trackedDebugBarcodeIndicatorCoordinator = new DebugTrackedBarcodeIndicatorCoordinator(getContext(),this, mTrackingAnimationDisabled);
            mEngineThread.addProcessingListenerAsync(trackedDebugBarcodeIndicatorCoordinator);
            mDebugCodeIndicator = trackedDebugBarcodeIndicatorCoordinator;

            mViewFinder.setShouldDrawIndicator(false);
            mShowBarcodeLocations = true;
        } else if (guiStyle == 4) {
            // Barcode locations only
            mViewFinder = new ViewFinder(getContext(), mIsLegacy, mViewFinder, guiStyle);
            mShowBarcodeLocations = true;
            mViewFinder.setShouldDrawIndicator(false);
        }
        // Every new viewfinder gets the current size, the logo state and the colors, since it
        // starts without them.
        mViewFinder.onSizeChanged(getWidth(), getHeight());
        mViewFinder.setShouldDrawLogo(mLogoVisible);
        mViewFinder.setColors(mHighlightingColors);
        if (mHighlightingColors.containsKey(HighlightingState.RECOGNIZED)) {
            mCodeIndicator.setColor(mHighlightingColors.get(HighlightingState.RECOGNIZED));
        }

        mCodeIndicator.setVisible(true);
        // The code indicator is made visible for every style. The debug indicator follows the
        // debug flag.
        mDebugCodeIndicator.setVisible(mDebugMode);

        invalidate();
    }

    public void setScanningActive(boolean isActive) {

        // Can be called from any thread. On the main thread it applies the state at once;
        // otherwise it posts the value so the handler applies it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mViewFinder.setActive(isActive);
            mCodeIndicator.setActive(isActive);
            mDebugCodeIndicator.setActive(true);
            invalidate();
        } else {
            mHandler.sendMessage(mHandler.obtainMessage(
                BarcodeOverlayMessageHandler.UPDATE_VIEWFINDER_ACTIVE, isActive));
        }
    }

    public void setViewfinderCenter(PointF position) {

        // Both orientation rectangles are moved so their centers sit at the given point, keeping
        // their sizes.
        mViewFinder.setPortraitRect(
            SbRectFUtils.rectWithUpdatedCenter(mViewFinder.getPortraitRect(), position));
        mViewFinder.setLandscapeRect(
            SbRectFUtils.rectWithUpdatedCenter(mViewFinder.getLandscapeRect(), position));
        invalidate();
    }

    /**
     * Only resizes the rectangles around their current centers and does not invalidate, so the
     * change shows at the next redraw.
     */
    public void setViewfinderDimension(
        float portraitWidth, float portraitHeight, float landscapeWidth, float landscapeHeight) {

        setViewfinderPortraitDimension(portraitWidth, portraitHeight);
        setViewfinderLandscapeDimension(landscapeWidth, landscapeHeight);
    }

    public void setViewfinderPortraitDimension(float width, float height) {
        RectF oldRect = mViewFinder.getPortraitRect();
        RectF newRect = SbRectFUtils.rectWithSameCenter(oldRect, width, height);

        mViewFinder.setPortraitRect(newRect);
    }

    public void setViewfinderLandscapeDimension(float width, float height) {
        RectF oldRect = mViewFinder.getLandscapeRect();
        RectF newRect = SbRectFUtils.rectWithSameCenter(oldRect, width, height);

        mViewFinder.setLandscapeRect(newRect);
    }


    /**
     * true switches only from style 2 (no viewfinder) to style 0, and leaves any other style
     * unchanged. false always switches to style 2.
     */
    public void drawViewfinder(boolean value) {
        if (value && mGuiStyle == 2) {
            setGuiStyle(0);
        } else if (!value) {
            setGuiStyle(2);
        }

        invalidate();
    }

    public void setViewfinderLineWidth(int width) {
        mViewFinder.setLineWidth(width);
        invalidate();
    }

    public void setViewfinderDecodedLineWidth(int width) {
        // Only the single-code indicator has a line width. Tracking coordinators ignore this
        // setting.
        if (mCodeIndicator instanceof BarcodeIndicator) {
            ((BarcodeIndicator)mCodeIndicator).setLineWidth(width);
            invalidate();
        }
    }

    public void setViewfinderCornerRadius(int radius) {
        mViewFinder.setCornerRadius(radius);
        invalidate();
    }

    /**
     * Unknown property names, and values of the wrong type, are ignored. For "drawLogo", the logo
     * state is applied at once and then checked against the engine, which can force the logo back
     * to visible or leave the request pending until a later frame.
     */
    public void setProperty(String property, Object value) {
        if (property.equals("drawLogo") && value instanceof Boolean) {
            mDesiredLogoVisible = (Boolean)value;
            mLogoVisible = mDesiredLogoVisible;
            mViewFinder.setShouldDrawLogo(mLogoVisible);

            adjustLogoToDesiredVisibility();
        } else if (property.equals("viewfinderLineWidth") && value instanceof Integer) {
            setViewfinderLineWidth((Integer)value);
        } else if (property.equals("viewfinderDecodedLineWidth") && value instanceof Integer) {
            setViewfinderDecodedLineWidth((Integer)value);
        } else if (property.equals("viewfinderCornerRadius") && value instanceof Integer) {
            setViewfinderCornerRadius((Integer)value);
        } else if (property.equals("overlayDebug") && value instanceof Boolean) {
            mDebugMode = (Boolean)value;
            mDebugCodeIndicator.setVisible(mDebugMode);
        }
    }


    /**
     * Only stores the margins. They take effect the next time updateTransform runs, which happens
     * on a size change, rotation change, preview size change or settings update.
     */
    public void setPreviewMargins(int leftMargin, int topMargin) {
        mPreviewMarginHorizontal = leftMargin;
        mPreviewMarginVertical = topMargin;
    }

    public void setPinchToZoomEnabled(boolean pinchToZoomEnabled) {
        mZoomDetector.setEnabled(pinchToZoomEnabled);
    }

    public void setAutoFocusOnTapEnabled(boolean enabled) {
        mAutoFocusOnTapEnabled = enabled;
    }

    public void setBeepEnabled(boolean value) {
        mScanFeedback.setBeepEnabled(value);
    }

    public void setVibrateEnabled(boolean value) {
        mScanFeedback.setVibrateEnabled(value);
    }

    public void setScanSoundResource(int resId) {
        mScanFeedback.setScanSoundResource(getContext(), resId);
    }

    public void setFailedScanSoundResource(int resId) {
        mScanFeedback.setFailedScanSoundResource(getContext(), resId);
    }

    public void handleFailure() {
        mScanFeedback.handleFailedScan();
    }

    public void setTorchEnabled(boolean enabled) {
        this.mTorchButton.setVisibleIfTorchAvailable(enabled);
        relayoutChildren();
    }

    public void setTorchOnImage(Bitmap image) {
        Log.w("BelritraSDK", "The function 'setTorchOnImage(Bitmap)' is deprecated. Use setTorchOnImage(Bitmap,Bitmap) instead.");
        // Passes the same bitmap for both the normal and the pressed state.
        setTorchOnImage(image, image);
    }

    public void setTorchOnImage(Bitmap image, Bitmap pressedImage) {
        this.mTorchButton.setBitmapForState("on", image);
        this.mTorchButton.setBitmapForState("on_pressed", pressedImage);
    }

    public void setTorchOffImage(Bitmap image) {
        Log.w("BelritraSDK", "The function 'setTorchOffImage(Bitmap)' is deprecated. Use setTorchOffImage(Bitmap,Bitmap) instead.");
        setTorchOffImage(image, image);
    }

    public void setTorchOffImage(Bitmap image, Bitmap pressedImage) {
        this.mTorchButton.setBitmapForState("off", image);
        this.mTorchButton.setBitmapForState("off_pressed", pressedImage);
    }

    public void setTorchButtonMarginsAndSize(int leftMargin, int topMargin, int width,
                                             int height) {
        this.mTorchButton.setRect(new SbRectangle(leftMargin, topMargin, width, height));
        this.mTorchButton.adjustPlacement(getWidth(), getHeight());
        relayoutChildren();
    }

    /**
     * Re-measures at the current measured size with EXACTLY specs and lays out at the current
     * bounds, so the children pick up new sizes or visibility without waiting for the parent to
     * request a layout.
     */
    private void relayoutChildren() {
        measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                 MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        layout(getLeft(), getTop(), getRight(), getBottom());
    }

    public void setTorchOffContentDescription(String contentDescription) {
        this.mTorchButton.setContentDescriptionWhenOff(contentDescription);
    }

    public void setTorchOnContentDescription(String contentDescription) {
        this.mTorchButton.setContentDescriptionWhenOn(contentDescription);
    }

    public void setCameraSwitchVisibility(int visibility) {
        // One specific device model always gets a visible switch button, whatever visibility was
        // requested.
        if (Build.MODEL.equals("GT-P1000")) {
            // This device always gets a visible camera switch button.
            visibility = VISIBLE;
        }

        this.mCameraButtonVisibility = visibility;
        this.mCameraButton.setVisibilityIfAvailable(this.mCameraButtonVisibility);
        relayoutChildren();
        invalidate();
    }

    public void setCameraSwitchImage(Bitmap image, Bitmap pressedImage) {
        this.mCameraButton.setBitmapForState("normal", image);
        this.mCameraButton.setBitmapForState("pressed", pressedImage);
    }

    public void setCameraSwitchButtonMarginsAndSize(int rightMargin, int topMargin, int width,
                                                    int height) {
        this.mCameraButton.setRect(new SbRectangle(rightMargin, topMargin, width, height));
        this.mCameraButton.adjustPlacement(getWidth(), getHeight());
        relayoutChildren();
    }

    public void setCameraSwitchBackContentDescription(String contentDescription) {
        this.mCameraButton.setContentDescriptionWhenBack(contentDescription);
    }

    public void setCameraSwitchFrontContentDescription(String contentDescription) {
        this.mCameraButton.setContentDescriptionWhenFront(contentDescription);
    }

    public void setTextRecognitionSwitchVisible(boolean visible) {

    }

    public void setViewfinderColor(float red, float green, float blue) {
        // Components are expected in 0..1 and are scaled to 0..255 with truncation, so 0.5 becomes
        // 127.
        int color = Color.rgb((int) (red *255), (int) (green *255), (int) (blue *255));
        mHighlightingColors.put(HighlightingState.DEFAULT, color);
        mViewFinder.setColors(mHighlightingColors);
        invalidate();
    }

    public void setViewfinderDecodedColor(float red, float green, float blue) {
        int color = Color.rgb((int) (red *255), (int) (green *255), (int) (blue *255));
        mHighlightingColors.put(HighlightingState.RECOGNIZED, color);
        mViewFinder.setColors(mHighlightingColors);
        mCodeIndicator.setColor(color);
        invalidate();
    }

    public String getMissingCameraPermissionInfoText() {
        return mMissingCameraPermissionInfoText;
    }

    @Override
    public void updateScanSettings(ScanSettings scanSettings) {
        // Can be called off the handler's thread. The matrix is rebuilt later through
        // UPDATE_TRANSFORM so that only the handler's thread touches it.
        mMirrorVertically = scanSettings.getProperty("mirror_preview_vertically") > 0;
        mPreviewSection = getPreviewSection(scanSettings);
        mHandler.sendMessage(mHandler.obtainMessage(BarcodeOverlayMessageHandler.UPDATE_TRANSFORM));
    }

    private RectF getPreviewSection(ScanSettings settings) {
        if (!settings.getProperties().containsKey("preview_section")) {
            return new RectF(0, 0, 1, 1);
        }
        // A present value is cast to RectF, so it must hold one.
        return (RectF) settings.getProperties().get("preview_section");
    }

    @Override
    public void setMissingCameraPermissionInfoText(final String message) {
        mMissingCameraPermissionInfoText = message;
    }

    @Override
    public void setMatrixScanHighlightingColor(int trackedCodeState, int color) {
        // Stored for later as well, so a coordinator created by a later setGuiStyle(3) receives
        // the color.
        mTrackingHighlightingColors.put(trackedCodeState,color);
        if (mCodeIndicator instanceof TrackedBarcodeIndicatorCoordinator){
            ((TrackedBarcodeIndicatorCoordinator) mCodeIndicator).setColors(mTrackingHighlightingColors);
        }
    }

    /**
     * Applies a pending logo request only once the engine answers canHideLogo. If hiding is
     * allowed, the requested visibility is used; if not, the logo is forced visible. With a null
     * answer the request stays pending and the handler retries it on the next frame.
     */
    private void adjustLogoToDesiredVisibility() {
        if (mDesiredLogoVisible != null && mEngineThread != null) {
            Boolean canHideLogo = mEngineThread.canHideLogo();
            if (canHideLogo != null) {
                if (canHideLogo) {
                    mLogoVisible = mDesiredLogoVisible;
                } else {
                    mLogoVisible = true;
                }
                mViewFinder.setShouldDrawLogo(mLogoVisible);
                mDesiredLogoVisible = null;
            }
        }
    }

    /**
     * Shows at most one long toast when a camera starts, and the going-online notice takes
     * priority over the internet-access notice.
     */
    private static void showTestLicenseOrGoOnlineBanner(ScanOverlayImpl view) {
        if (view.mEngineThread == null) {
            return;
        }

        // Tell the user when the scanner needs to go online or the license needs Internet access
        if (view.mEngineThread.requiresGoingOnline()) {
            Toast.makeText(view.getContext(), "Note: The scanner needs an Internet connection to continue working. Please re-connect your device to the Internet as soon as possible.", Toast.LENGTH_LONG).show();
        } else if (view.mEngineThread.requiresInternetAccess()){
            Toast.makeText(view.getContext(), "Note: Belritra Test License will not work if device is offline.", Toast.LENGTH_LONG).show();
        }
    }

    private final class TorchSwitchButtonListener implements OnClickListener {

        @Override
        public void onClick(View source) {
            // Any other torch state (for example, no torch present) makes the click do nothing.
            // The button image is switched immediately rather than waiting for the torch observer.
            int torchState = mEngineThread.getTorchState();
            // 1: torch present but off, 2: torch present and on
            switch (torchState) {
                case 1:
                mTorchButton.switchOn();
                mEngineThread.switchTorchOnAsync(true);
                break;

                case 2:
                mTorchButton.switchOff();
                mEngineThread.switchTorchOnAsync(false);
                break;
            }
        }
    }

    private final class CameraSwitchButtonListener implements OnClickListener {

        @Override
        public void onClick(View source) {
            if (mEngineThread.getCameraFacingDirection() == 1) {
                // The button stays disabled until the INITIALIZED_CAMERA message for the newly
                // opened camera enables it again, which blocks repeated switches while the camera
                // is reopening.
                mCameraButton.setEnabled(false);
                mEngineThread.setCameraFacingDirectionAsync(0);
            } else {
                mCameraButton.setEnabled(false);
                mEngineThread.setCameraFacingDirectionAsync(1);
            }
        }
    }

    private final class OCRSwitchButtonListener implements OnClickListener {
        @Override
        public void onClick(View source) {
            // Toggles between recognition modes 1 and 2: mode 1 becomes 2 and shows "off", and any
            // other mode becomes 1 and shows "on".
            int newMode = mEngineThread.getRecognitionMode() == 1 ? 2 : 1;
            if (mOcrButton != null) {
                mOcrButton.setState(newMode == 1 ? "on" : "off");
            }
            mEngineThread.setRecognitionModeAsync(newMode);
        }
    }

    /**
     * Feedback is handled first and also runs when barcode locations are hidden. Without tracking,
     * it fires for a recognized first code; with tracking, it fires when a new track appears.
     */
    protected void updateIndicator(FrameCompletedContainer frameCompletedContainer) {
        if (!frameCompletedContainer.matrixScanEnabled && frameCompletedContainer.newlyRecognizedBarcode != null && frameCompletedContainer.newlyRecognizedBarcode.isRecognized()) {
            mScanFeedback.handleSuccessfulScan();
        } else if (frameCompletedContainer.matrixScanEnabled && frameCompletedContainer.hasNewTrack) {
            mScanFeedback.handleNewTrack();
        }

        if (!mShowBarcodeLocations) {
            return;
        }

        // The laser line GUI draws its own indicator, so the BarcodeIndicator stays hidden.
        if (mGuiStyle == 1) {
            mViewFinder.setShouldDrawIndicator(true);
            mCodeIndicator.setVisible(false);
        } else if (mGuiStyle == 3) {
            mViewFinder.setShouldDrawIndicator(false);
            mCodeIndicator.setVisible(true);
        } else if (frameCompletedContainer.newlyRecognizedBarcode != null && frameCompletedContainer.newlyRecognizedBarcode.isRecognized()) {
            mViewFinder.setShouldDrawIndicator(false);
            mViewFinder.setShouldDrawLogo(mLogoVisible && mGuiStyle == 4);
            // Two device models skip showing the indicator, but the hide timer below still runs
            // for them.
            if (!Build.MODEL.equals("Glass 2 (OEM)") && !Build.MODEL.equals("S1000")) {
                mCodeIndicator.setVisible(true);
                mCodeIndicator.setLocation(frameCompletedContainer.newlyRecognizedBarcode.getLocation());
            }

            // Removing the pending hide before posting a new one restarts the 1000 ms window. For
            // example, codes recognized at 0 ms and 600 ms keep the indicator shown until 1600 ms.
            mHandler.removeMessages(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR);
            mHandler.sendEmptyMessageDelayed(BarcodeOverlayMessageHandler.HIDE_BARCODE_INDICATOR, 1000);
        }

        invalidate();
    }

    private void hideIndicator() {
        mCodeIndicator.setVisible(false);
        // Style 4 never falls back to the viewfinder's own indicator, and styles with hidden
        // locations do not either.
        mViewFinder.setShouldDrawIndicator(mShowBarcodeLocations && mGuiStyle != 4);
        mViewFinder.setShouldDrawLogo(mLogoVisible);
        invalidate();
    }



    /**
     * Carries one frame's results from frameCompleted to the handler. Only the first newly decoded
     * code is kept, and it is null when the list is empty.
     */
    class FrameCompletedContainer {
        private Barcode newlyRecognizedBarcode;
        private boolean matrixScanEnabled;
        private boolean hasNewTrack;

        FrameCompletedContainer(List<Barcode> newlyDecodedCodes, boolean trackingEnabled, boolean hasNewTrack) {
            newlyRecognizedBarcode = newlyDecodedCodes.isEmpty() ? null : newlyDecodedCodes.get(0);
            this.matrixScanEnabled = trackingEnabled;
            this.hasNewTrack = hasNewTrack;
        }
    }
}
