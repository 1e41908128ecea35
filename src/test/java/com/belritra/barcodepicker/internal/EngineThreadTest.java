/*
 * Robolectric tests that drive the shared EngineThread through its async API, using fake cameras
 * and NV21 frames from Frames, and read the results from EngineRecorder. Each test starts through
 * start, which adds cameras, initialises the engine, registers the recorder and waits for the
 * start handler. Most tests then wait for the camera before sending frames, and use an awaited
 * pause to flush engine work they queued without waiting. tearDown unregisters the recorder and
 * clears the app key, so no engine or licence state carries over between tests.
 */
package com.belritra.barcodepicker.internal;

import static com.belritra.barcodepicker.internal.EngineRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.hardware.Camera;

import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.base.camera.profiles.GalaxyJ3Profile;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.Frames;
import com.belritra.recognition.RecognitionContext;
import com.google.zxing.BarcodeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EngineThreadTest {
    /**
     * Comes from getInstance, so every test works on the same engine; that is why tearDown has to
     * reset it.
     */
    private final EngineThread engine = EngineThread.getInstance();
    private final EngineRecorder recorder = new EngineRecorder();

    /** A profile whose cameras offer the torch and zoom. */
    private static final class TorchProfile extends DeviceProfile {
        TorchProfile() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void setupCameraParameters(Camera.Parameters params, float exposureBias) {
            params.set("flash-mode-values", "off,torch");
            params.set("zoom-supported", "true");
            params.set("max-zoom", "10");
        }
    }

    /**
     * Cameras must exist before initialisation. The recorder is registered before scanning starts,
     * so the first camera and state events land in events.
     */
    private void start(ScanSettings settings, DeviceProfile profile, boolean permission) throws Exception {
        EngineRecorder.addCameras(permission);
        engine.initializeAsync(EngineRecorder.setup(settings, profile));
        recorder.register(engine);
        await(h -> engine.startScanningAsync(false, h));
    }

    @After
    public void tearDown() {
        recorder.unregister(engine);
        BelritraLicense.setAppKey(null);
    }

    @Test
    public void startPauseResumeAndStop() throws Exception {
        start(new ScanSettings(), null, true);
        recorder.waitForCamera();
        // Unlicensed, so this frame ends in an error callback, as the expected list below shows.
        recorder.frame(Frames.grey());
        await(engine::pauseScanningAsync);
        // Sent while paused, without waiting. The permit count checked after the resume shows that
        // this frame produced no callback at all.
        shadowOf(recorder.androidCamera()).invokePreviewCallback(Frames.grey());
        await(engine::resumeScanningAsync);
        assertEquals(0, recorder.frames.availablePermits());
        recorder.frame(Frames.grey());
        Camera camera = recorder.androidCamera();
        CountDownLatch handled = new CountDownLatch(1);
        // The handler has already run by the time blockUntilCameraClosed returns, as the next
        // check shows, and the released camera proves the close happened.
        engine.blockUntilCameraClosed(handled::countDown);
        assertEquals(0, handled.getCount());
        assertTrue(shadowOf(camera).isReleased());
        // Restarting with true reopens the back camera and ends in a different scan state from the
        // first start.
        await(h -> engine.startScanningAsync(true, h));
        // The comparison runs over the filtered list, so licence and orientation events cannot
        // upset the order.
        assertEquals(Arrays.asList("camera BACK 640x480", "state 1", "error", "state 3", "state 4", "error",
                "state 0", "closed", "camera BACK 640x480", "state 2"), withoutLicence(recorder.events));
    }

    private static List<String> withoutLicence(List<String> events) {
        // Copies into a new list, so the recorder's own list stays untouched while licence and
        // orientation events are dropped.
        List<String> copy = new CopyOnWriteArrayList<>(events);
        copy.removeIf(e -> e.startsWith("licence") || e.equals("orientation"));
        return copy;
    }

    @Test
    public void licenceCheckStaysInForce() throws Exception {
        start(new ScanSettings(), null, true);
        recorder.waitForCamera();
        // Before any frame has been checked, canHideLogo is null rather than false.
        assertNull(engine.canHideLogo());
        recorder.frame(Frames.twoCodes());
        // Without a key, the two-code frame fails with a missing-key status. The same message
        // reaches failedToValidateLicense, and no scan event is delivered.
        assertEquals(RecognitionContext.STATUS_LICENSE_KEY_MISSING, recorder.error.getStatus());
        assertTrue(recorder.events.contains("licence " + recorder.error.getMessage()));
        assertFalse(engine.canHideLogo());
        assertFalse(recorder.events.contains("scan 2"));

        BelritraLicense.setAppKey("some-key");
        EngineSetupParams keyed = EngineRecorder.setup(new ScanSettings(), null);
        keyed.appKey = BelritraLicense.getAppKey();
        // Initialising again while scanning is running is enough for the next frame to be checked
        // against the new key, without a restart.
        engine.initializeAsync(keyed);
        recorder.frame(Frames.twoCodes());
        // With the key set, validation fails rather than being skipped, and the engine then
        // reports that internet access is required but going online is not.
        assertEquals(RecognitionContext.STATUS_VALIDATION_FAILED, recorder.error.getStatus());
        assertTrue(engine.requiresInternetAccess());
        assertFalse(engine.requiresGoingOnline());
    }

    @Test
    public void framesReachListenersInOrderBehindTheCheck() throws Exception {
        Frames.setLicensed(true);
        start(new ScanSettings(), null, true);
        recorder.waitForCamera();
        List<Object> processed = new CopyOnWriteArrayList<>();
        // Rejects the frame's only new code. The processing listener therefore finds an empty
        // non-rejected list, and no "scan" count is lost.
        OnScanListener rejecting = session -> session.rejectCode(session.getNewlyRecognizedCodes().get(0));
        InternalProcessFrameListener processing = (image, metadata, session) -> {
            processed.addAll(Arrays.asList(image, metadata, session.getAllNonRejectedCodesAndClearRejectionStatus()));
            recorder.events.add("processed");
        };
        InternalProcessFrameListener external = (image, metadata, session) -> recorder.events.add("external");
        engine.addOnScanListenerAsync(rejecting);
        engine.addProcessingListenerAsync(processing);
        engine.addExternalProcessingListenerAsync(external);
        byte[] frame = Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "picked", 200, 100, 240, 240);
        recorder.frame(frame);
        assertTrue(engine.canHideLogo());
        List<String> events = recorder.events;
        // Only the last four events are compared, because the camera and state events of start
        // come first. The order shows the scan listener runs before processing, processing before
        // external, and completion last.
        assertEquals(Arrays.asList("scan 1", "processed", "external", "completed"),
                events.subList(events.size() - 4, events.size()));
        // assertSame shows the image buffer wraps the very byte array that was passed in, not a
        // copy of it.
        assertSame(frame, ((ImageBuffer) processed.get(0)).getLegacyRepresentation().buffer);
        assertTrue(processed.get(1) instanceof ImageMetadata);
        assertTrue(((List<?>) processed.get(2)).isEmpty());
        // The shared engine would keep these listeners for later tests unless they are removed
        // here.
        engine.removeOnScanListenerAsync(rejecting);
        engine.removeProcessingListenerAsync(processing);
        engine.removeExternalProcessingListenerAsync(external);
    }

    @Test
    public void matrixScanTracksCodesAndSeesNewTracks() throws Exception {
        Frames.setLicensed(true);
        ScanSettings settings = new ScanSettings();
        settings.setMatrixScanEnabled(true);
        start(settings, null, true);
        recorder.waitForCamera();
        List<Integer> tracked = new CopyOnWriteArrayList<>();
        InternalProcessFrameListener counting = (image, metadata, session) -> tracked.add(session.getTrackedCodes().size());
        engine.addProcessingListenerAsync(counting);
        byte[] frame = Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "tracked", 200, 100, 240, 240);
        // The same frame is sent twice: the first sighting opens a new track, and the second finds
        // it again. One code is tracked each time.
        recorder.frame(frame);
        assertTrue(recorder.sawNewTrack);
        recorder.frame(frame);
        assertFalse(recorder.sawNewTrack);
        assertEquals(Arrays.asList(1, 1), tracked);
        engine.removeProcessingListenerAsync(counting);
    }

    @Test
    public void noCameraPermissionMeansNoCameraAccess() throws Exception {
        // start still completes without permission, but no camera opens and the engine reports a
        // torch state of 0.
        start(new ScanSettings(), null, false);
        assertTrue(recorder.events.contains("no camera access"));
        assertNull(recorder.camera);
        assertEquals(0, engine.getTorchState());
    }

    @Test
    public void torchSwitchesOnWhereTheCameraHasOne() throws Exception {
        start(new ScanSettings(), new TorchProfile(), true);
        recorder.waitForCamera();
        // Before switching, the torch profile gives state 1. After switchTorchOnAsync the state is
        // 2 and the flash mode is torch.
        assertEquals(1, engine.getTorchState());
        CountDownLatch on = new CountDownLatch(1);
        List<String> heard = new CopyOnWriteArrayList<>();
        // The expected list shows the observer is called once straight away with the current state
        // ("1>1"), then on the change ("1>2").
        recorder.camera.observeTorch((oldState, newState) -> {
            heard.add(oldState + ">" + newState);
            if (newState == 2) {
                on.countDown();
            }
        });
        engine.switchTorchOnAsync(true);
        assertTrue(on.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("1>1", "1>2"), heard);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, recorder.androidCamera().getParameters().getFlashMode());
    }

    @Test
    public void cameraSwitchReopensOnTheFront() throws Exception {
        start(new ScanSettings(), null, true);
        recorder.waitForCamera();
        // The engine reopens the camera, so a second initialisation permit is awaited. Camera id 1
        // is the front camera that addCameras registered.
        engine.setCameraFacingDirectionAsync(1);
        recorder.waitForCamera();
        assertTrue(recorder.events.contains("camera FRONT 640x480"));
        assertEquals(1, engine.getCameraFacingDirection());
        assertEquals(0, engine.getTorchState());
        assertEquals(1, org.robolectric.shadows.ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void settingsReachTheEngineAndDeviceProfilesAdjustThem() throws Exception {
        start(new ScanSettings(), null, true);
        ScanSettings settings = new ScanSettings();
        settings.setProperty("mirror_preview_vertically", 1);
        // The await ensures the settings have reached updateScanSettings before the event list is
        // checked.
        await(h -> engine.applyScanSettingsAsync(settings, h));
        assertTrue(recorder.events.contains("settings"));

        // Changing the clone leaves the original's property and its default hotspot x of 0.5
        // unchanged.
        ScanSettings copy = settings.clone();
        copy.setProperty("mirror_preview_vertically", 0);
        copy.setScanningHotSpot(0.2f, 0.3f);
        assertEquals(1, settings.getProperty("mirror_preview_vertically"));
        assertEquals(0.5f, settings.getScanningHotSpot().x, 0);

        DeviceProfile j3 = DeviceProfile.create(RuntimeEnvironment.getApplication(), "SM-J320F");
        assertTrue(j3 instanceof GalaxyJ3Profile);
        // On the clone, where the property was left at its default, adjustSettings turns it to 0.
        // On settings, where it was set to 1 explicitly, the 1 stays.
        j3.adjustSettings(copy);
        assertEquals(0, copy.getProperty("gpu_localization_enabled"));
        settings.setProperty("gpu_localization_enabled", 1);
        j3.adjustSettings(settings);
        assertEquals(1, settings.getProperty("gpu_localization_enabled"));

        // Parameters from the live camera. The profile for the first model string keeps focus mode
        // infinity and exposure 0, while the one for the second switches to auto focus and
        // exposure 2 with the same bias.
        Camera.Parameters params = recorder.androidCamera().getParameters();
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        j3.setupCameraParameters(params, 1f);
        assertEquals(Camera.Parameters.FOCUS_MODE_INFINITY, params.getFocusMode());
        assertEquals(0, params.getExposureCompensation());
        DeviceProfile.create(RuntimeEnvironment.getApplication(), "Pixel 7").setupCameraParameters(params, 1f);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
        assertEquals(2, params.getExposureCompensation());
    }

    @Test
    public void recognitionModeIsReported() throws Exception {
        start(new ScanSettings(), null, true);
        recorder.waitForCamera();
        engine.setRecognitionModeAsync(1);
        // Sent without waiting; the awaited pause that follows makes sure the engine has handled
        // both the mode change and the frame before the checks.
        shadowOf(recorder.androidCamera()).invokePreviewCallback(Frames.twoCodes());
        await(engine::pauseScanningAsync);
        assertTrue(recorder.events.contains("property 2=1"));
        assertEquals(1, engine.getRecognitionMode());
        assertFalse(recorder.events.contains("error"));
    }

    @Test
    public void tapFocusesAndZoomZooms() throws Exception {
        start(new ScanSettings(), new TorchProfile(), true);
        recorder.waitForCamera();
        engine.autoFocusAtPointAsync(new PointF(0.75f, 0.5f));
        engine.setZoomAsync(0.5f);
        await(engine::pauseScanningAsync);
        Camera camera = recorder.androidCamera();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Android focus areas span -1000 to 1000 on each axis. The tap x of 0.75 maps to 0.75 ×
        // 2000 − 1000 = 500, and y 0.5 maps to 0, giving a 200-wide box from 400 to 600 and from
        // -100 to 100. A zoom of 0.5 of the maximum 10 gives 5.
        assertEquals(new android.graphics.Rect(400, -100, 600, 100),
                camera.getParameters().getFocusAreas().get(0).rect);
        assertEquals(5, camera.getParameters().getZoom());
    }

    @Test
    public void parsersAndGeneratorsAreForTheirFormat() {
        assertEquals(3, engine.createParserForFormat(3).getFormat());
        assertEquals(Barcode.SYMBOLOGY_QR, engine.createBarcodeGeneratorForSymbology(Barcode.SYMBOLOGY_QR).getSymbology());
        // Each call creates a new parser instance.
        assertNotSame(engine.createParserForFormat(3), engine.createParserForFormat(3));
    }
}
