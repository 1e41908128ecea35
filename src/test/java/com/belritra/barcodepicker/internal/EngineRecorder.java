/*
 * Gives the Robolectric device a back and a front camera, builds engine setup parameters, and
 * implements every engine listener so that each callback becomes a short string in events.
 * Callbacks that end a frame (completed, error, no camera access) release the frames semaphore,
 * and each camera initialisation releases cameras. This lets frame and waitForCamera block the
 * test thread until the engine's own threads have answered. Tests call addCameras and setup before
 * initialising the engine, then register. They must call unregister afterwards, because it puts
 * the engine back to its defaults for the next test.
 */
package com.belritra.barcodepicker.internal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

import com.belritra.barcodepicker.LicenseValidationListener;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.PropertyChangeListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.SbLegacyCamera;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.ContextStatusException;
import com.belritra.recognition.Frames;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Gives the device a back and a front camera, and records what the engine tells its listeners. */
public class EngineRecorder implements ScanStateUpdateCallback, SbCameraListener, OnScanListener,
        LicenseValidationListener, PropertyChangeListener {
    /**
     * A copy-on-write list, because callbacks append from engine threads while the test thread
     * reads the list and compares it with expected sequences.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Starts with no permits and gets one per finished frame, so each call to frame consumes
     * exactly the permit its own frame produced.
     */
    public final Semaphore frames = new Semaphore(0);
    /**
     * Gets one permit per camera initialisation, so a camera switch after start needs a second
     * waitForCamera.
     */
    public final Semaphore cameras = new Semaphore(0);
    /**
     * Volatile like the fields below, since callback threads write them and the test thread reads
     * them; null until a camera has opened.
     */
    public volatile SbICamera camera;
    public volatile ContextStatusException error;
    public volatile boolean sawNewTrack;
    /**
     * Holds the codes of the most recent didScan and keeps them when later frames recognise
     * nothing.
     */
    public volatile List<Barcode> scanned;
    /** Gets each completed frame first, as the picker's overlay does. */
    public volatile ScanOverlayInternal overlay;

    /**
     * Without permission the camera permission stays ungranted, so the engine's no-access path can
     * be tested.
     */
    public static void addCameras(boolean permission) {
        Application app = RuntimeEnvironment.getApplication();
        if (permission) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // The loop index serves as both camera id and facing, so id 0 faces back and id 1 faces
        // front, matching Android's facing constants 0 and 1.
        for (int facing = 0; facing < 2; facing++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * A null profile falls back to the profile that DeviceProfile.create builds for a fixed model
     * string. The context is held only weakly.
     */
    public static EngineSetupParams setup(ScanSettings settings, DeviceProfile profile) {
        Application app = RuntimeEnvironment.getApplication();
        EngineSetupParams setup = new EngineSetupParams();
        setup.appKey = "";
        setup.scanSettings = settings;
        setup.workingDirectory = app.getFilesDir();
        setup.deviceProfile = profile != null ? profile : DeviceProfile.create(app, "Pixel 7");
        setup.context = new WeakReference<>(app);
        return setup;
    }

    /** Runs an engine call with a completion handler and waits for the handler. */
    public static void await(Consumer<Runnable> call) throws InterruptedException {
        // The handler the call receives is the latch's countDown. The 10-second limit turns a
        // handler that never runs into a failed assertion instead of a hung test.
        CountDownLatch done = new CountDownLatch(1);
        call.accept(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    public void waitForCamera() throws InterruptedException {
        // Consumes one initialisation permit, or fails after 10 seconds if no camera opened.
        assertTrue(cameras.tryAcquire(10, TimeUnit.SECONDS));
    }

    public Camera androidCamera() {
        // Works only while the engine opens cameras through SbLegacyCamera; any other SbICamera
        // makes this cast throw ClassCastException.
        return ((SbLegacyCamera) camera).getCamera();
    }

    /** Hands the camera one preview frame and waits until the engine completed it or failed. */
    public void frame(byte[] nv21) throws InterruptedException {
        // The shadow delivers the NV21 bytes through the camera's preview callback, as if the
        // hardware had produced them.
        shadowOf(androidCamera()).invokePreviewCallback(nv21);
        // Fails if the frame ends in no callback within 10 seconds. A permit left over from an
        // earlier frame would let this return before the new frame is done.
        assertTrue(frames.tryAcquire(10, TimeUnit.SECONDS));
    }


    @Override public void onFrameCompleted(ScanSession session) {
        // Read before the overlay is notified, so the flag belongs to this same session.
        sawNewTrack = ((ScanSessionImpl) session).didSeeNewTrack();
        if (overlay != null) {
            // The overlay gets the session before the event is recorded and the permit released,
            // so once frame returns the overlay has already seen it.
            overlay.frameCompleted((ScanSessionImpl) session);
        }
        events.add("completed");
        // Released last, so a waiting test sees every field set above.
        frames.release();
    }

    @Override public void onError(ContextStatusException exception) {
        error = exception;
        events.add("error");
        frames.release();
    }

    @Override public void onScanStateChanged(int status) { events.add("state " + status); }
    @Override public void onOrientationChange() { events.add("orientation"); }
    /**
     * Also releases a frame permit, so a pending frame call ends instead of timing out when the
     * camera cannot be used.
     */
    @Override public void onNoCameraAccess() { events.add("no camera access"); frames.release(); }
    @Override public void updateScanSettings(ScanSettings scanSettings) { events.add("settings"); }

    @Override
    public void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing facing, int width, int height) {
        // Stored before the permit is released, so waitForCamera never returns while camera is
        // still stale.
        this.camera = camera;
        events.add("camera " + facing + " " + width + "x" + height);
        cameras.release();
    }

    @Override public void didCloseCamera(SbICamera camera) { events.add("closed"); }
    @Override public void didFail(String reason) { events.add("failed"); }
    @Override public void didScan(ScanSession session) {
        // The event carries the count, for example "scan 2" when a frame holds two new codes.
        scanned = session.getNewlyRecognizedCodes();
        events.add("scan " + scanned.size());
    }
    @Override public void failedToValidateLicense(String message) { events.add("licence " + message); }
    @Override public void onPropertyChange(int property, int value) { events.add("property " + property + "=" + value); }

    /** Spreads two fingers from 80 to 280 pixels apart, from the given time on. */
    public static void pinch(View view, long start) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first finger keeps the default id 0, so the two pointers are told apart.
        fingers[1].id = 1;
        for (int step = 0; step <= 10; step++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // Worked numbers: at step 0 the fingers sit at x 200 and 280, 80 apart. At step 10
            // they sit at 100 and 380, 280 apart. The steps are 20 ms apart, so the gesture lasts
            // 200 ms.
            at[0].x = 200 - 10 * step;
            at[1].x = 280 + 10 * step;
            at[0].y = at[1].y = 320;
            // Only the first event is a pointer-down, with pointer index 1 placed in the action's
            // index bits; all later events are moves. No ACTION_DOWN or ACTION_UP is ever sent.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            // Two pointers, with meta and button state 0, precision 1 on both axes, and device,
            // edge flags, source and flags all 0.
            view.onTouchEvent(MotionEvent.obtain(start, start + 20 * step, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Registers this recorder with the engine. */
    public void register(EngineThread engine) {
        engine.setScanStateUpdateCallbackAsync(this);
        engine.addCameraListenerAsync(this);
        engine.addOnScanListenerAsync(this);
        engine.addLicenseValidationListenerAsync(this);
        engine.addPropertyChangeListenerAsync(this);
    }

    /** Closes the camera, puts the engine back to its defaults and unregisters this recorder. */
    public void unregister(EngineThread engine) {
        // Passing null waits for the camera to close without a completion handler, before any of
        // the engine's settings are reset.
        engine.blockUntilCameraClosed(null);
        // Restores the facing and recognition mode that the tests change, so the next test starts
        // the way the others expect.
        engine.setCameraFacingDirectionAsync(0);
        engine.setRecognitionModeAsync(2);
        engine.setScanStateUpdateCallbackAsync(null);
        engine.removeOnScanListenerAsync(this);
        engine.removeLicenseValidationListenerAsync(this);
        engine.removePropertyChangeListenerAsync(this);
        // The licensed flag in Frames is static, so it has to be cleared here or it would carry
        // into the next test.
        Frames.setLicensed(false);
    }
}
