/*
 * Robolectric tests that drive BarcodePickerInternal end to end on shadow cameras. start registers
 * the cameras and a recorder, builds the picker, lays its container out at 1080x1700 and starts
 * scanning; frame pushes one NV21 buffer through the shadow camera's preview callback. Checks read
 * the container's children by index: 0 is the preview view, 1 the overlay and 2 the error
 * indicator. The tests expect an unlicensed frame to show a licence error and a frame after
 * Frames.setLicensed(true) to yield codes. tearDown stops the picker and unregisters the recorder
 * after every test.
 */
package com.belritra.barcodepicker.internal;

import static com.belritra.barcodepicker.internal.EngineRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.ProcessFrameListener;
import com.belritra.barcodepicker.PropertyChangeListener;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.barcodepicker.internal.gui.ScanOverlayAlwaysHighlighting;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.Frames;
import com.belritra.recognition.Quadrilateral;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodePickerInternalTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance gives every test the same engine, so the recorder added in start has to be
     * unregistered in tearDown.
     */
    private final EngineThread engine = EngineThread.getInstance();
    private final EngineRecorder recorder = new EngineRecorder();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private BarcodePickerInternal picker;

    private void start(ScanSettings settings, ScanOverlayInternal overlay, boolean permission) throws Exception {
        // Cameras and the recorder are set up before the picker exists, so the picker's camera
        // open finds them and is reported to the recorder.
        EngineRecorder.addCameras(permission);
        engine.addCameraListenerAsync(recorder);
        picker = new BarcodePickerInternal(app, new BarcodePickerInternalSettings(settings, null, overlay));
        View container = picker.getView();
        // Exact measure and layout give the container the portrait size from which the preview
        // size and margins are computed.
        container.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1700, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1080, 1700);
        await(h -> picker.startScanning(false, h));
        // Without permission no camera opens, so there is nothing to wait for.
        if (permission) {
            recorder.waitForCamera();
        }
        idle();
    }

    /** Gives camera 0 a 1280x720 preview and a torch before the picker opens it. */
    private static void bigCameraWithTorch() {
        // Parameters set here on camera 0 are still in place when the picker later opens the same
        // id.
        Camera camera = Camera.open(0);
        Camera.Parameters params = camera.getParameters();
        // A single 1280x720 preview size fixes the picker's size choice, and torch in
        // flash-mode-values gives torch state 1.
        params.set("preview-size-values", "1280x720");
        params.set("flash-mode-values", "off,torch");
        camera.setParameters(params);
        camera.release();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frame(byte[] nv21) throws Exception {
        shadowOf(recorder.androidCamera()).invokePreviewCallback(nv21);
        // The pause and resume round trip runs before the main looper is drained, so the checks
        // that follow see the frame's outcome on the UI.
        await(picker::pauseScanning);
        await(picker::resumeScanning);
        idle();
    }

    private View child(int index) {
        return ((ViewGroup) picker.getView()).getChildAt(index);
    }

    @After
    public void tearDown() {
        if (picker != null) {
            picker.stopScanning(null);
        }
        recorder.unregister(engine);
    }

    @Test
    public void startPauseResumeAndStopReachTheEngine() throws Exception {
        Frames.setLicensed(true);
        start(new ScanSettings(), null, true);
        // With the default flags the preview is a SurfaceView, the overlay sits above it and the
        // error indicator starts hidden.
        assertTrue(child(0) instanceof SurfaceView);
        assertSame(picker.getOverlayView(), child(1));
        assertEquals(View.INVISIBLE, child(2).getVisibility());
        List<byte[]> frames = new CopyOnWriteArrayList<>();
        picker.setProcessFrameListener((data, width, height, session) -> frames.add(data));
        byte[] grey = Frames.grey();
        frame(grey);
        // The listener receives the very array given to the camera, not a copy.
        assertSame(grey, frames.get(0));
        await(picker::pauseScanning);
        // A frame delivered while paused must not reach the listener, so the count stays at 1.
        shadowOf(recorder.androidCamera()).invokePreviewCallback(grey);
        await(picker::resumeScanning);
        assertEquals(1, frames.size());
        Camera camera = recorder.androidCamera();
        picker.stopScanning(null);
        // stopScanning is expected to release the Android camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void licenceErrorShowsInPlaceOfTheOverlay() throws Exception {
        start(new ScanSettings(), null, true);
        // This test does not call Frames.setLicensed(true), and the frame is expected to produce a
        // licence error.
        frame(Frames.twoCodes());
        ErrorIndicator error = (ErrorIndicator) child(2);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The error indicator takes the overlay's place: one is visible and the other hidden.
        assertEquals(View.INVISIBLE, child(1).getVisibility());
        assertTrue(error.getText().toString().contains("licence key is missing"));
    }

    @Test
    public void goodFrameAfterAnErrorBringsTheOverlayBackWithTheCode() throws Exception {
        start(new ScanSettings(), null, true);
        List<Barcode> scanned = new CopyOnWriteArrayList<>();
        picker.setOnScanListener(session -> scanned.addAll(session.getNewlyRecognizedCodes()));
        // A grey frame while unlicensed first shows the error indicator.
        frame(Frames.grey());
        assertEquals(View.VISIBLE, child(2).getVisibility());
        Frames.setLicensed(true);
        // After licensing, a frame with a drawn QR code whose data is "picker" should be scanned
        // and should hide the error again.
        frame(Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "picker", 200, 120, 240, 240));
        assertEquals("picker", scanned.get(0).getData());
        assertEquals(View.INVISIBLE, child(2).getVisibility());
        assertEquals(View.VISIBLE, child(1).getVisibility());
        Quadrilateral q = scanned.get(0).getLocation();
        // The midpoint of the code's top edge in frame pixels is mapped to picker coordinates, and
        // the overlay is expected to draw its highlight colour at that spot.
        Point edge = picker.convertPointToPickerCoordinates(
                new Point((q.top_left.x + q.top_right.x) / 2, (q.top_left.y + q.top_right.y) / 2));
        Bitmap bitmap = Bitmap.createBitmap(1080, 1700, Bitmap.Config.ARGB_8888);
        child(1).draw(new Canvas(bitmap));
        assertEquals(0xFF2EC1CE, bitmap.getPixel(edge.x, edge.y));
    }

    @Test
    public void noCameraPermissionShowsTheOverlaysText() throws Exception {
        start(new ScanSettings(), null, false);
        ErrorIndicator error = (ErrorIndicator) child(2);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Without permission, the indicator shows the overlay's missing-permission text exactly.
        assertEquals(((ScanOverlayImpl) picker.getOverlayView()).getMissingCameraPermissionInfoText(),
                error.getText().toString());
    }

    @Test
    public void previewCoversTheContainerAndTheOverlayGetsTheMargins() throws Exception {
        bigCameraWithTorch();
        Frames.setLicensed(true);
        start(new ScanSettings(), null, true);
        // Worked example: the 1280x720 landscape preview turned upright is 720x1280. Covering
        // 1080x1700 takes the larger scale, 1080/720 = 1.5 against 1700/1280 ≈ 1.33, which gives
        // 1080x1920. The 220 pixels of overflow are split evenly, so the top margin is -110.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) child(0).getLayoutParams();
        assertEquals(1080, params.width);
        assertEquals(1920, params.height);
        assertEquals(-110, params.topMargin);
        assertEquals(0, params.leftMargin);
        // A buffer of NV21 size for 1280x720 (1,382,400 bytes) gives the picker the frame size
        // that it maps points with.
        frame(new byte[1280 * 720 * 3 / 2]);
        // The frame's origin maps to the top right of the preview, at x 1080 and y -110, as the
        // frame is turned 90 degrees to fit portrait.
        assertEquals(new Point(1080, -110), picker.convertPointToPickerCoordinates(new Point(0, 0)));
    }

    @Test
    public void overlayIsChosenBySettings() throws Exception {
        ScanSettings settings = new ScanSettings();
        // A model string that matches none of create's prefixes gives the default profile for the
        // caller's own overlay.
        ScanOverlayImpl own = new ScanOverlayImpl(app, engine, DeviceProfile.create(app, "Pixel 7"), false, settings);
        start(settings, own, true);
        assertSame(own, picker.getOverlayView());
        picker.stopScanning(null);
        // With location_highlighting_only set, a restart replaces the supplied overlay with
        // ScanOverlayAlwaysHighlighting.
        settings.setProperty("location_highlighting_only", 1);
        start(settings, own, true);
        assertTrue(picker.getOverlayView() instanceof ScanOverlayAlwaysHighlighting);
    }

    @Test
    public void settersReplaceListenersAndReachTheirParts() throws Exception {
        bigCameraWithTorch();
        start(new ScanSettings(), null, true);
        // Each setter is called twice, and the expected log holds only the second listener's
        // entries, so a setter replaces the listener rather than adding one.
        picker.setLicenseValidationListener(message -> heard.add("first licence"));
        picker.setLicenseValidationListener(message -> heard.add("licence"));
        PropertyChangeListener first = (property, value) -> heard.add("first property");
        picker.setPropertyChangeListener(first);
        picker.setPropertyChangeListener((property, value) -> heard.add("property " + property + "=" + value));
        // The text listener is expected not to fire here, since "text" is not in the expected log.
        picker.setTextRecognitionListener(text -> heard.add("text"));
        ProcessFrameListener firstFrames = (data, width, height, session) -> heard.add("first frame");
        picker.setProcessFrameListener(firstFrames);
        picker.setProcessFrameListener((data, width, height, session) -> heard.add("frame " + width + "x" + height));
        // The first frame arrives unlicensed and logs only "licence"; the second, licensed,
        // reaches the frame listener with the 1280x720 size.
        frame(new byte[1280 * 720 * 3 / 2]);
        Frames.setLicensed(true);
        frame(new byte[1280 * 720 * 3 / 2]);
        // Switching the recognition mode to 1 is expected to report property 2 with value 1.
        engine.setRecognitionModeAsync(1);
        await(picker::pauseScanning);
        assertEquals(List.of("licence", "frame 1280x720", "property 2=1"), heard);

        Point before = picker.convertPointToPickerCoordinates(new Point(0, 0));
        ScanSettings mirrored = new ScanSettings();
        mirrored.setProperty("mirror_preview_vertically", 1);
        // Settings with mirror_preview_vertically flip the preview view to scale -1.
        await(h -> picker.applyScanSettings(mirrored, h));
        idle();
        assertEquals(-1f, child(0).getScaleY(), 0);
        // The flip mirrors mapped points across the 1700-pixel container: a before.y of -110
        // becomes 1810.
        assertEquals(1700 - before.y, picker.convertPointToPickerCoordinates(new Point(0, 0)).y);

        // The torch goes from state 1 to 2, because bigCameraWithTorch offered torch mode.
        picker.switchTorchOn(true);
        picker.setAutoFocusOnTapEnabled(false);
        picker.setPinchToZoomEnabled(false);
        long down = SystemClock.uptimeMillis();
        View overlay = child(1);
        // A tap and a pinch on the overlay, with both gestures disabled, must leave focus and zoom
        // untouched.
        overlay.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 540, 850, 0));
        overlay.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 540, 850, 0));
        EngineRecorder.pinch(overlay, down + 100);
        // The pause goes through await before the engine and camera are checked.
        await(picker::pauseScanning);
        assertEquals(2, engine.getTorchState());
        assertFalse(shadowOf(recorder.androidCamera()).hasRequestedAutoFocus());
        assertEquals(0, recorder.androidCamera().getParameters().getZoom());
        // The factory methods pass the format and the symbology through to the objects they
        // create.
        assertEquals(7, picker.createParserForFormat(7).getFormat());
        assertEquals(Barcode.SYMBOLOGY_EAN13, picker.createBarcodeGeneratorForSymbology(Barcode.SYMBOLOGY_EAN13).getSymbology());
    }
}
