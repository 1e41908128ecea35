/*
 * Drives the example activity under Robolectric with image files in place of a live camera. It
 * grants camera permission, registers a back camera and hooks a camera listener into the engine to
 * learn which camera opened. It then builds the activity and reports a preview surface by hand,
 * and feeds each image in as an NV21 preview frame. After each frame it pauses the picker, waits
 * for that pause to complete, reads the error indicator, then resumes for the next frame.
 */
package com.belritra.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbICamera;
import com.belritra.base.camera.SbLegacyCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The host of the example: the device under Robolectric. It grants the camera permission, gives a
 * back camera, creates the preview surface and hands the camera one preview frame for each image
 * file in the property "frames" (comma separated), then prints what the picker shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The image scaled to the frame size, as an NV21 frame: luminance, then neutral chroma. */
    static byte[] toNv21(BufferedImage image, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.createGraphics().drawImage(image, 0, 0, width, height, null);
        // NV21 holds a full-size luminance plane followed by chroma at half that size. A 640 by
        // 480 frame therefore takes 640*480*3/2 = 460800 bytes, with chroma starting at index
        // 307200.
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                // The weights add up to 1000, so white gives 255, and pure red gives 299*255/1000
                // = 76 after integer division.
                int luminance = (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
                nv21[y * width + x] = (byte) luminance;
            }
        }
        // Filling every chroma byte with 128 makes each pixel colourless, so only the luminance
        // carries the image.
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The listener runs on the engine thread, so the opened camera comes back through this
        // one-element array and the latch.
        SbICamera[] opened = new SbICamera[1];
        CountDownLatch cameraOpened = new CountDownLatch(1);
        EngineThread.getInstance().addCameraListenerAsync(new SbCameraListener() {
            public void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing facing, int width, int height) {
                opened[0] = camera;
                cameraOpened.countDown();
            }
            public void didCloseCamera(SbICamera camera) {}
            public void didFail(String reason) {}
        });

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        BarcodePickerInternal picker = controller.get().getPicker();
        ViewGroup container = (ViewGroup) picker.getView();
        // The casts rely on the picker's view holding the preview surface as its first child and
        // the error indicator as its third; any other layout throws ClassCastException.
        SurfaceView preview = (SurfaceView) container.getChildAt(0);
        ErrorIndicator errorIndicator = (ErrorIndicator) container.getChildAt(2);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric's fake holder creates no surface by itself, so every callback registered on
        // it is told of one here.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        if (!cameraOpened.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the camera did not open");
        }
        Camera camera = ((SbLegacyCamera) opened[0]).getCamera();

        String frames = System.getProperty("frames", "");
        // An unset property gives a single empty entry, and a trailing comma gives another; both
        // are skipped.
        for (String path : frames.split(",")) {
            if (path.isEmpty()) {
                continue;
            }
            BufferedImage image = ImageIO.read(new File(path));
            if (image == null) {
                throw new IllegalArgumentException("not an image: " + path);
            }
            System.out.println("frame " + path);
            // The image is scaled to the camera's preview size, which processFrame takes as the
            // size of every frame.
            shadowOf(camera).invokePreviewCallback(toNv21(image, opened[0].getPreviewWidth(), opened[0].getPreviewHeight()));
            CountDownLatch processed = new CountDownLatch(1);
            // The pause is requested after the frame was handed over. Its completion handler
            // releases the latch, which is awaited for at most 30 seconds before the indicator is
            // read.
            picker.pauseScanning(processed::countDown);
            processed.await(30, TimeUnit.SECONDS);
            // Runs the tasks pending on the main looper, so view updates posted there are applied
            // before the indicator is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (errorIndicator.getVisibility() == View.VISIBLE) {
                System.out.println("shows: " + errorIndicator.getText());
            }
            picker.resumeScanning(null);
        }
        controller.pause().stop().destroy();
    }
}
