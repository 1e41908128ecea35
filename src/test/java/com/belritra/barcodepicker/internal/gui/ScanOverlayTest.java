/*
 * Robolectric tests with native graphics that render a scan overlay into a 480×640 bitmap and
 * check pixels after the engine has processed frames. start lays the overlay out at that size and
 * hands it to the recorder, so every completed session reaches the overlay before frame returns.
 * idle then runs the main looper, so work the overlay posted is done before rendering. Code
 * locations come in landscape preview coordinates and are mapped to view pixels with the overlay's
 * landscape-to-view transform, so the checks follow rotation and margins.
 */
package com.belritra.barcodepicker.internal.gui;

import static com.belritra.barcodepicker.internal.EngineRecorder.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.EngineRecorder;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.recognition.Frames;
import com.belritra.recognition.Quadrilateral;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanOverlayTest {
    /**
     * The opaque highlight colour the tests expect on a scanned code in the default and
     * locations-only styles.
     */
    private static final int INDICATOR = 0xFF2EC1CE;
    private final Application app = RuntimeEnvironment.getApplication();
    private final EngineThread engine = EngineThread.getInstance();
    private final EngineRecorder recorder = new EngineRecorder();
    private ScanOverlayImpl overlay;

    /** A profile whose cameras offer the torch and zoom. */
    private final DeviceProfile torchProfile = new DeviceProfile(app) {
        @Override
        public void setupCameraParameters(Camera.Parameters params, float exposureBias) {
            params.set("flash-mode-values", "off,torch");
            params.set("zoom-supported", "true");
            params.set("max-zoom", "10");
        }
    };

    private static byte[] qr(int left) {
        // Only the horizontal position argument varies, so every call draws the same code content.
        return Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "overlay", left, 120, 240, 240);
    }

    private void start(ScanSettings settings, boolean alwaysHighlighting, DeviceProfile profile) throws Exception {
        EngineRecorder.addCameras(true);
        // Licensed before initialisation, so frames are not held back by the licence check.
        Frames.setLicensed(true);
        engine.initializeAsync(EngineRecorder.setup(settings, profile));
        overlay = alwaysHighlighting
                ? new ScanOverlayAlwaysHighlighting(app, engine, profile, false, settings)
                : new ScanOverlayImpl(app, engine, profile, false, settings);
        // Measured and laid out before scanning starts, so the overlay already has a size when the
        // first frames arrive.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 480, 640);
        // Set before register and start, so no completed frame is missed by the overlay.
        recorder.overlay = overlay;
        recorder.register(engine);
        await(h -> engine.startScanningAsync(false, h));
        recorder.waitForCamera();
        idle();
    }

    private void start(ScanSettings settings) throws Exception {
        start(settings, false, DeviceProfile.create(app, "Pixel 7"));
    }

    private static void idle() {
        // Runs every task that is due on the main looper; overlay updates are posted there and
        // would otherwise not show up in render.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frame(byte[] nv21) throws Exception {
        recorder.frame(nv21);
        idle();
    }

    private Bitmap render() {
        // The bitmap has the same size as the layout, so view coordinates are bitmap coordinates.
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        return bitmap;
    }

    private float[] toView(float x, float y) {
        float[] point = {x, y};
        // mapPoints writes the mapped values back into the same array.
        overlay.getLandscapeToViewTransform().mapPoints(point);
        return point;
    }

    /** The pixel at a point of the landscape preview. */
    private int pixel(Bitmap bitmap, float x, float y) {
        float[] point = toView(x, y);
        return bitmap.getPixel(Math.round(point[0]), Math.round(point[1]));
    }

    /** The pixel on the middle of the top edge, and at the centre, of the last scanned code. */
    private int[] edgeAndCentre(Bitmap bitmap, Quadrilateral q) {
        // The edge point is the midpoint of top-left and top-right, and the centre is the midpoint
        // of the top-left to bottom-right diagonal. For example, corners (10,20), (30,20) and
        // (30,40) give (20,20) and (20,30).
        return new int[] {pixel(bitmap, (q.top_left.x + q.top_right.x) / 2f, (q.top_left.y + q.top_right.y) / 2f),
                pixel(bitmap, (q.top_left.x + q.bottom_right.x) / 2f, (q.top_left.y + q.bottom_right.y) / 2f)};
    }

    /** Colours with alpha are stored premultiplied, so a channel may be off by one. */
    private static void assertColor(int expected, int actual) {
        // Compares the four 8-bit channels one at a time, each within 1, and reports the actual
        // colour in hex on failure. For 0xBF39FF90 the channels are 90, FF, 39 and BF.
        for (int shift = 0; shift < 32; shift += 8) {
            assertEquals(Integer.toHexString(actual), (expected >>> shift) & 0xFF, (actual >>> shift) & 0xFF, 1);
        }
    }

    private Quadrilateral scanned() {
        // The first of the codes newly recognised in the latest didScan.
        return recorder.scanned.get(0).getLocation();
    }

    @After
    public void tearDown() {
        recorder.unregister(engine);
        // Played tones are recorded statically by the shadow, so without a reset the counts would
        // carry over into the next test.
        ShadowToneGenerator.reset();
    }

    @Test
    public void defaultStyleShowsViewfinderThenTheCodeForASecond() throws Exception {
        start(new ScanSettings());
        // The portrait viewfinder's left edge runs at 0.1 of the width, from 0.35 to 0.65 of the height.
        assertEquals(Color.WHITE, render().getPixel(48, 320));
        frame(qr(200));
        Bitmap shown = render();
        assertEquals(INDICATOR, edgeAndCentre(shown, scanned())[0]);
        // One tone is played and the vibrator runs for the single scanned code.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // After 1100 ms the highlight is gone from the code's edge and the viewfinder edge is
        // white again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        Bitmap hidden = render();
        assertEquals(0, edgeAndCentre(hidden, scanned())[0]);
        assertEquals(Color.WHITE, hidden.getPixel(48, 320));
    }

    @Test
    public void guiStylesDrawWhatTheySay() throws Exception {
        start(new ScanSettings());
        // Style 1 draws white at the view centre (240, 320).
        overlay.setGuiStyle(1);
        assertEquals(Color.WHITE, render().getPixel(240, 320));
        overlay.drawViewfinder(false);
        frame(qr(200));
        Bitmap none = render();
        // Hiding the viewfinder in style 1 clears the left edge, and the frame leaves no
        // highlight, yet the scan tone was still played.
        assertEquals(0, none.getPixel(48, 320));
        assertEquals(0, edgeAndCentre(none, scanned())[0]);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        overlay.setGuiStyle(4);
        frame(qr(200));
        Bitmap locations = render();
        assertEquals(0, locations.getPixel(48, 320));
        // In style 4 the code is highlighted while the viewfinder stays hidden.
        assertEquals(INDICATOR, edgeAndCentre(locations, scanned())[0]);
        overlay.drawViewfinder(true);
        overlay.drawViewfinder(false);
        // Toggling on, off and on leaves the viewfinder drawn.
        overlay.drawViewfinder(true);
        assertEquals(Color.WHITE, render().getPixel(48, 320));
    }

    private int centreAfterFrame(byte[] frame) throws Exception {
        frame(frame);
        return edgeAndCentre(render(), scanned())[1];
    }

    @Test
    public void matrixScanColoursCodesByStateAndDropsThoseThatLeave() throws Exception {
        ScanSettings settings = new ScanSettings();
        settings.setMatrixScanEnabled(true);
        // Tracking animations are off, so each colour appears at the code's own location straight
        // after the frame.
        settings.setProperty("disable_tracking_animations", true);
        start(settings);
        overlay.setGuiStyle(3);
        // A code on its first sighting gets this translucent green.
        assertColor(0xBF39FF90, centreAfterFrame(qr(200)));
        // The same code seen again takes the colour set for state 2, as the red result shows.
        overlay.setMatrixScanHighlightingColor(2, Color.RED);
        assertEquals(Color.RED, centreAfterFrame(qr(200)));
        OnScanListener rejecting = session -> session.rejectTrackedCode(session.getTrackedCodes().values().iterator().next());
        engine.addOnScanListenerAsync(rejecting);
        // A rejected tracked code is drawn in this translucent grey.
        assertColor(0xBFC5C0C0, centreAfterFrame(qr(200)));
        engine.removeOnScanListenerAsync(rejecting);
        Quadrilateral left = scanned();
        // A frame with no code removes the indicator from the last known location.
        frame(Frames.grey());
        assertEquals(0, edgeAndCentre(render(), left)[1]);
    }

    @Test
    public void matrixScanIndicatorsSpringToThePredictedLocation() throws Exception {
        // Pausing the choreographer holds the indicator animation still until the looper is idled
        // below.
        ShadowChoreographer.setPaused(true);
        ScanSettings settings = new ScanSettings();
        settings.setMatrixScanEnabled(true);
        start(settings);
        overlay.setGuiStyle(3);
        frame(qr(40));
        Quadrilateral first = scanned();
        frame(qr(160));
        Quadrilateral second = scanned();
        // shift is how far the code's top-left x moved between the two frames. predictedX puts the
        // second centre one more shift further along, as if the motion continued at the same rate.
        int shift = second.top_left.x - first.top_left.x;
        float predictedX = (second.top_left.x + second.bottom_right.x) / 2f + shift;
        float y = (second.top_left.y + second.bottom_right.y) / 2f;
        assertColor(0xBF39FF90, edgeAndCentre(render(), first)[1]);
        // Right after the second frame, the indicator still sits at the first location and not at
        // the predicted point.
        assertEquals(0, pixel(render(), predictedX, y));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of looper time the indicator has reached the predicted point and left the
        // first location.
        assertColor(0xBF39FF90, pixel(render(), predictedX, y));
        assertEquals(0, edgeAndCentre(render(), first)[1]);
    }

    @Test
    public void alwaysHighlightingGivesEveryCodeItsOwnIndicator() throws Exception {
        start(new ScanSettings(), true, DeviceProfile.create(app, "Pixel 7"));
        frame(Frames.twoCodes());
        Bitmap shown = render();
        assertEquals(2, recorder.scanned.size());
        // The always-highlighting overlay draws each of the two codes in green, not in the default
        // highlight colour.
        assertEquals(Color.GREEN, edgeAndCentre(shown, recorder.scanned.get(0).getLocation())[0]);
        assertEquals(Color.GREEN, edgeAndCentre(shown, recorder.scanned.get(1).getLocation())[0]);
        assertFalse(INDICATOR == edgeAndCentre(shown, recorder.scanned.get(0).getLocation())[0]);
    }

    private static Bitmap current(View button) {
        // The button's drawable is asked for its current state's drawable, whose bitmap shows
        // which image is in use.
        return ((BitmapDrawable) ((ImageButton) button).getDrawable().getCurrent()).getBitmap();
    }

    @Test
    public void customisationReachesViewfinderButtonsAndLogo() throws Exception {
        start(new ScanSettings());
        overlay.setViewfinderColor(1, 0, 0);
        overlay.setViewfinderPortraitDimension(0.5f, 0.2f);
        overlay.setViewfinderCornerRadius(0);
        // A viewfinder 0.5 × 0.2 of 480 × 640 is 240 × 128 centred, so its top-left corner is
        // (120, 256). With a corner radius of 0 that pixel is drawn.
        assertEquals(Color.RED, render().getPixel(120, 256));
        overlay.setViewfinderLineWidth(10);
        overlay.setViewfinderCenter(new PointF(0.3f, 0.5f));
        // Centred at x 0.3 × 480 = 144 with a width of 240, the left edge is at x 24, and pixel 28
        // falls inside the 10-pixel line.
        assertEquals(Color.RED, render().getPixel(28, 320));

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        View torch = overlay.getChildAt(0);
        View camera = overlay.getChildAt(1);
        overlay.setTorchOffImage(image, image);
        overlay.setTorchButtonMarginsAndSize(5, 6, 30, 30);
        assertSame(image, current(torch));
        // Margins are given in dp, so 5 becomes 5 × density rounded to whole pixels.
        assertEquals(Math.round(5 * app.getResources().getDisplayMetrics().density),
                ((RelativeLayout.LayoutParams) torch.getLayoutParams()).leftMargin);
        overlay.setCameraSwitchImage(image, image);
        assertSame(image, current(camera));
        overlay.setCameraSwitchVisibility(View.GONE);
        assertEquals(View.GONE, camera.getVisibility());

        // Sampled before any frame has been checked, while the logo is still drawn.
        int logo = render().getPixel(480 - 16 - 40, 640 - 16 - 10);
        Frames.setLicensed(false);
        frame(qr(200));
        overlay.setProperty("drawLogo", false);
        // After an unlicensed frame, asking to hide the logo changes nothing.
        assertEquals(logo, render().getPixel(480 - 16 - 40, 640 - 16 - 10));
        Frames.setLicensed(true);
        frame(qr(200));
        overlay.setProperty("drawLogo", false);
        // After a licensed frame, the same request removes the logo.
        assertNotEquals(logo, render().getPixel(480 - 16 - 40, 640 - 16 - 10));

        overlay.setMissingCameraPermissionInfoText("No camera here");
        assertEquals("No camera here", overlay.getMissingCameraPermissionInfoText());
    }

    @Test
    public void buttonsAndTouchReachTheEngine() throws Exception {
        start(new ScanSettings(), false, torchProfile);
        frame(Frames.grey());
        View torch = overlay.getChildAt(0);
        View switchButton = overlay.getChildAt(1);
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        await(engine::pauseScanningAsync);
        // Each click toggles the torch, from 1 to 2 and back to 1. The awaited pause makes sure
        // the queued torch change has run.
        assertEquals(2, engine.getTorchState());
        torch.performClick();
        await(engine::pauseScanningAsync);
        assertEquals(1, engine.getTorchState());

        long down = SystemClock.uptimeMillis();
        overlay.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 240, 320, 0));
        // The overlay sits 80 px below the screen's top: its parent offsets the event into it.
        MotionEvent up = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 240, 400, 0);
        // After the offset the up event lies at (240, 320), the same point as the down event, so
        // the pair forms a tap at the view centre.
        up.offsetLocation(0, -80);
        overlay.onTouchEvent(up);
        EngineRecorder.pinch(overlay, down + 200);
        await(engine::pauseScanningAsync);
        Camera camera = recorder.androidCamera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // The centre tap gives a focus box centred on 0 in the -1000 to 1000 focus space, and the
        // pinch after it raises the zoom above 0.
        assertEquals(new android.graphics.Rect(-100, -100, 100, 100), camera.getParameters().getFocusAreas().get(0).rect);
        assertTrue(camera.getParameters().getZoom() > 0);

        switchButton.performClick();
        // The switch button stays disabled until the front camera has opened and the main looper
        // has run the re-enable.
        assertFalse(switchButton.isEnabled());
        recorder.waitForCamera();
        idle();
        assertTrue(switchButton.isEnabled());
        assertEquals(1, engine.getCameraFacingDirection());
    }

    @Test
    public void transformFollowsRotationPreviewSizeMarginsAndMirroring() throws Exception {
        start(new ScanSettings());
        // Before any frame the transform maps the origin to itself; after a frame the landscape
        // origin lands at the view's top-right corner.
        assertArrayEquals(new float[] {0, 0}, toView(0, 0), 0);
        frame(Frames.grey());
        assertArrayEquals(new float[] {480, 0}, toView(0, 0), 0.01f);
        overlay.setPreviewMargins(10, -20);
        ScanSettings mirrored = new ScanSettings();
        mirrored.setProperty("mirror_preview_vertically", 1);
        overlay.updateScanSettings(mirrored);
        idle();
        // With margins of 10 and -20 plus vertical mirroring, the origin maps to (470, 660): x
        // moves in from 480 by the margin of 10.
        assertArrayEquals(new float[] {470, 660}, toView(0, 0), 0.01f);
        ScanSettings section = new ScanSettings();
        section.setProperty("preview_section", new RectF(0, 0.25f, 1, 0.75f));
        overlay.updateScanSettings(section);
        idle();
        // Limiting the preview to the middle half of its height moves the mapped origin to y -170.
        assertArrayEquals(new float[] {470, -170}, toView(0, 0), 0.01f);
    }
}
