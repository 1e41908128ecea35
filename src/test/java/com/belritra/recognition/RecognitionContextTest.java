/*
 * Runs RecognitionContext and BarcodeScanner under Robolectric against frames built by Frames. A
 * context is created, its frame sequence started and scanners built on it before frames are
 * processed, and each processed frame advances the frame id that its codes report, so tests count
 * every frame they feed. Failures come back as ContextStatusException, which status() turns into
 * its status code. The licence flag is static and shared by all tests, so tests that decode set it
 * first and tearDown clears it again.
 */
package com.belritra.recognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.belritra.barcodepicker.ocr.TextRecognitionSettings;
import com.belritra.base.util.JSONParseException;
import com.google.zxing.BarcodeFormat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecognitionContextTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The flag is static and outlives the test, so without this reset a later test expecting a
        // licence status would see the verdict of an earlier one.
        Frames.setLicensed(false);
    }

    /**
     * Starts the sequence because processing before it fails with
     * STATUS_FRAME_SEQUENCE_NOT_STARTED, as frameSequenceAndBufferSizeAreChecked shows.
     */
    private RecognitionContext started(String key) {
        RecognitionContext rc = RecognitionContext.create(context, key, context.getFilesDir());
        rc.startNewFrameSequence();
        return rc;
    }

    private static String deviceId(RecognitionContext rc) {
        return Native.sc_recognition_context_get_device_id(rc.getHandle());
    }

    /**
     * assertThrows hands back the exception, so its message can be checked against the text for
     * the same status before the code is returned.
     */
    private static int status(RecognitionContext rc, byte[] frame) {
        ContextStatusException e = assertThrows(ContextStatusException.class,
                () -> rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), frame));
        assertEquals(Native.sc_context_status_flag_get_message(e.getStatus()), e.getMessage());
        return e.getStatus();
    }

    @Test
    public void androidIdOfSixteenCharactersIsUsedAsIs() {
        // A 16-character ANDROID_ID is expected back unchanged as the context's device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("0123456789abcdef", deviceId(RecognitionContext.create(context, "k", context.getFilesDir(), "name")));
    }

    @Test
    public void shortAndroidIdGivesGeneratedIdThatIsStoredAndWins() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "short");
        String generated = deviceId(RecognitionContext.create(context, "k", context.getFilesDir(), "name", "ext"));
        // A shorter ANDROID_ID is replaced by an id of the fixed prefix followed by 32 lowercase
        // hex digits; the id is put in the failure message to show what came back.
        assertTrue(generated, generated.matches("bad1d000[0-9a-f]{32}"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        // After ANDROID_ID becomes a valid 16-character value, a new context still gets the
        // generated id, so the generated one takes precedence once it exists.
        assertEquals(generated, deviceId(RecognitionContext.create(context, "k", context.getFilesDir())));
    }

    @Test
    public void licenceCheckStaysInForce() {
        // No licence flag is set here: an empty key gives STATUS_LICENSE_KEY_MISSING and any other
        // key STATUS_VALIDATION_FAILED, both on a started sequence.
        assertEquals(RecognitionContext.STATUS_LICENSE_KEY_MISSING, status(started(""), Frames.twoCodes()));
        assertEquals(RecognitionContext.STATUS_VALIDATION_FAILED, status(started("some-key"), Frames.twoCodes()));
    }

    @Test
    public void frameSequenceAndBufferSizeAreChecked() throws Exception {
        Frames.setLicensed(true);
        // The empty key passes here only because the licence flag is set.
        RecognitionContext rc = RecognitionContext.create(context, "", context.getFilesDir());
        assertEquals(RecognitionContext.STATUS_FRAME_SEQUENCE_NOT_STARTED, status(rc, Frames.grey()));
        rc.startNewFrameSequence();
        rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), Frames.grey());
        // 100 bytes are fewer than the 640 * 480 luminance bytes the description asks for, so the
        // frame is rejected as inconsistent.
        assertEquals(RecognitionContext.STATUS_INCONSISTENT_IMAGE_DATA, status(rc, new byte[100]));
        rc.endFrameSequence();
        // Ending the sequence puts the context back in the not-started state, so frames fail again
        // until the next start.
        assertEquals(RecognitionContext.STATUS_FRAME_SEQUENCE_NOT_STARTED, status(rc, Frames.grey()));
    }

    private static List<Barcode> sorted(List<Barcode> codes) {
        // Sorts in place by symbology name; "ean13" comes before "qr", which is the order
        // assertTwoCodes expects.
        codes.sort(Comparator.comparing(Barcode::getSymbologyName));
        return codes;
    }

    private static void assertInside(Rect box, Quadrilateral q) {
        for (android.graphics.Point p : new android.graphics.Point[] {q.top_left, q.top_right, q.bottom_left, q.bottom_right}) {
            // Rect.contains counts left and top as inside but right and bottom as outside, so a
            // corner exactly on the right or bottom edge fails.
            assertTrue(p + " in " + box, box.contains(p.x, p.y));
        }
    }

    /**
     * frameId is the number of frames this context has processed when the codes were found,
     * counting frames that held no code.
     */
    private static void assertTwoCodes(List<Barcode> codes, int frameId) {
        assertEquals(2, codes.size());
        Barcode ean = codes.get(0);
        Barcode qr = codes.get(1);
        assertEquals(Barcode.SYMBOLOGY_EAN13, ean.getSymbology());
        assertEquals("ean13", ean.getSymbologyName());
        assertEquals("4006381333931", ean.getData());
        assertEquals(Barcode.SYMBOLOGY_QR, qr.getSymbology());
        // Checks that the static name lookup agrees with the instance name for the QR code.
        assertEquals("qr", Barcode.symbologyToString(qr.getSymbology()));
        assertEquals("hello", new String(qr.getRawData()));
        for (Barcode code : codes) {
            assertTrue(code.isRecognized());
            assertFalse(code.isGs1DataCarrier());
            assertEquals(1, code.getSymbolCount());
            assertEquals(frameId, code.getFrameId());
        }
        // These rectangles are the boxes drawn by Frames.twoCodes: the EAN starts at 20, 140 and
        // is 280 x 200, so it ends at 300, 340.
        assertInside(new Rect(20, 140, 300, 340), ean.getLocation());
        assertInside(new Rect(360, 120, 600, 360), qr.getLocation());
    }

    @Test
    public void frameWithTwoCodesGivesBothBehindTheCheck() throws Exception {
        Frames.setLicensed(true);
        RecognitionContext rc = started("");
        BarcodeScanner scanner = new BarcodeScanner(rc, false);
        // The blank frame yields no codes but still counts as frame 1, which is why the codes of
        // the next frame carry frame id 2.
        rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), Frames.grey());
        assertTrue(scanner.getNewlyRecognizedCodes().isEmpty());
        rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), Frames.twoCodes());
        assertTwoCodes(sorted(scanner.getNewlyRecognizedCodes()), 2);
        // The scanner was built with tracking off, so nothing is tracked even when codes are
        // found.
        assertTrue(scanner.getTrackedCodes().isEmpty());
    }

    @Test
    public void twoQrCodesAtDifferentHeightsAreBothFoundBesideAnEan() throws Exception {
        Frames.setLicensed(true);
        RecognitionContext rc = started("");
        BarcodeScanner scanner = new BarcodeScanner(rc, false);
        // Two QR codes in 30..230 x 140..340 and 400..600 x 200..400, and an EAN-13 in 20..320 x
        // 405..475 at the foot of the frame.
        byte[] frame = Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "first", 30, 140, 200, 200);
        Frames.draw(frame, BarcodeFormat.QR_CODE, "second", 400, 200, 200, 200);
        Frames.draw(frame, BarcodeFormat.EAN_13, "4006381333931", 20, 405, 300, 70);
        rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), frame);
        List<Barcode> codes = scanner.getNewlyRecognizedCodes();
        // Sorting by data puts the digits first, then "first" and "second", which fixes the
        // indices checked below.
        codes.sort(Comparator.comparing(Barcode::getData));
        assertEquals(3, codes.size());
        assertEquals("4006381333931", codes.get(0).getData());
        assertEquals(Barcode.SYMBOLOGY_EAN13, codes.get(0).getSymbology());
        assertEquals("first", codes.get(1).getData());
        assertEquals("second", codes.get(2).getData());
        assertEquals(Barcode.SYMBOLOGY_QR, codes.get(2).getSymbology());
    }

    @Test
    public void gs1Code128IsGs1DataCarrierAndPlainOneIsNot() throws Exception {
        Frames.setLicensed(true);
        RecognitionContext rc = started("");
        BarcodeScanner scanner = new BarcodeScanner(rc, false);
        byte[] frame = Frames.draw(Frames.grey(), BarcodeFormat.CODE_128, "\u00f10112345678901231", 20, 20, 600, 160);
        Frames.draw(frame, BarcodeFormat.CODE_128, "PLAIN-128", 20, 280, 400, 160);
        rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), frame);
        List<Barcode> codes = scanner.getNewlyRecognizedCodes();
        // "0112345678901231" sorts before "PLAIN-128" because '0' comes before 'P'.
        codes.sort(Comparator.comparing(Barcode::getData));
        assertEquals(2, codes.size());
        assertEquals("0112345678901231", codes.get(0).getData());
        assertTrue(codes.get(0).isGs1DataCarrier());
        assertEquals("PLAIN-128", codes.get(1).getData());
        assertFalse(codes.get(1).isGs1DataCarrier());
        assertEquals(Barcode.SYMBOLOGY_CODE128, codes.get(1).getSymbology());
    }

    /** A YUV_420_888 image whose rows are padded to rowStride bytes. */
    private static final class PaddedImage extends Image {
        private final int format;
        private final Plane[] planes;

        PaddedImage(int format, byte[] nv21, int rowStride) {
            this.format = format;
            ByteBuffer y = ByteBuffer.allocate(rowStride * Frames.HEIGHT);
            for (int row = 0; row < Frames.HEIGHT; row++) {
                // With rowStride 704, row r starts at r * 704 and its bytes 640..703 are padding.
                y.position(row * rowStride);
                y.put(nv21, row * Frames.WIDTH, Frames.WIDTH);
            }
            // The puts leave the position after the last row, so it is moved back to 0 so that
            // readers of the buffer start at the first row.
            y.rewind();
            ByteBuffer chroma = ByteBuffer.allocate(rowStride * Frames.HEIGHT / 2);
            planes = new Plane[] {plane(y, 1, rowStride), plane(chroma, 2, rowStride), plane(chroma, 2, rowStride)};
        }

        private static Plane plane(ByteBuffer buffer, int pixelStride, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return pixelStride; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }

        @Override public int getFormat() { return format; }
        @Override public int getWidth() { return Frames.WIDTH; }
        @Override public int getHeight() { return Frames.HEIGHT; }
        @Override public long getTimestamp() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public int getScalingMode() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public void close() {}
    }

    @Test
    public void yuvImageWithPaddedRowsGivesTheSameCodes() throws Exception {
        Frames.setLicensed(true);
        RecognitionContext rc = started("");
        BarcodeScanner scanner = new BarcodeScanner(rc, false);
        // Rows of 640 + 64 = 704 bytes. The padded image must give the same two codes as the plain
        // frame, and frame id 1 because it is the first frame of this context.
        rc.processFrame(new PaddedImage(ImageFormat.YUV_420_888, Frames.twoCodes(), Frames.WIDTH + 64));
        assertTwoCodes(sorted(scanner.getNewlyRecognizedCodes()), 1);
        // Only YUV_420_888 images are accepted; an image with another format such as JPEG is
        // expected to be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> rc.processFrame(new PaddedImage(ImageFormat.JPEG, Frames.twoCodes(), Frames.WIDTH)));
    }

    @Test
    public void trackingKeepsIdsPredictsAndDropsCodes() throws Exception {
        Frames.setLicensed(true);
        RecognitionContext rc = started("");
        // Tracking on: the same QR code "moving" is drawn with its left edge at 40, 100 and 160,
        // and the tracked map is kept after each frame.
        BarcodeScanner scanner = new BarcodeScanner(rc, true);
        List<Map<Long, TrackedBarcode>> frames = new ArrayList<>();
        for (int step = 0; step < 3; step++) {
            byte[] frame = Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "moving", 40 + 60 * step, 100, 200, 200);
            rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), frame);
            frames.add(scanner.getTrackedCodes());
        }
        // The first map holds only the one code, so its single entry gives the id that the later
        // frames are looked up by.
        TrackedBarcode first = frames.get(0).values().iterator().next();
        TrackedBarcode second = frames.get(1).get(first.getId());
        TrackedBarcode third = frames.get(2).get(first.getId());
        // The first sighting has nothing to move from, so it is not animated; the second matches
        // the same id and is.
        assertFalse(first.shouldAnimateFromPreviousToNextState());
        assertTrue(second.shouldAnimateFromPreviousToNextState());
        assertTrue(third.isRecognized());
        int step = third.getLocation().top_left.x - second.getLocation().top_left.x;
        // The code was drawn 60 pixels further right, so more than 40 leaves room for how
        // precisely the corners are detected.
        assertTrue(step > 40);
        // The prediction repeats the last move: if the top left went from 100 to 160, the step is
        // 60 and the predicted x is 220.
        assertEquals(third.getLocation().top_left.x + step, third.getPredictedLocation().top_left.x);

        // A different payload replaces the tracked code in the next frame.
        byte[] other = Frames.draw(Frames.grey(), BarcodeFormat.QR_CODE, "other", 300, 100, 200, 200);
        rc.processFrame(new ImageDescription(Frames.WIDTH, Frames.HEIGHT), other);
        Map<Long, TrackedBarcode> after = scanner.getTrackedCodes();
        assertEquals(1, after.size());
        // The cast unboxes the key so both arguments are long; the code with the new payload gets
        // a new id and the old id is no longer tracked.
        assertNotEquals(first.getId(), (long) after.keySet().iterator().next());
        assertNull(after.get(first.getId()));
    }

    @Test
    public void textRecognitionSettingsReadFromJson() throws Exception {
        TextRecognitionSettings settings = new TextRecognitionSettings(new JSONObject(
                "{\"areaPortrait\": {\"x\": 0.1, \"y\": 0.2, \"width\": 0.5, \"height\": 0.25}, \"regex\": \"[0-9]+\"}"));
        // Bounds are taken as x, y, width, height fractions: bottom = 0.2 + 0.25 = 0.45.
        // areaLandscape was not given, yet its top is expected to be 0.375.
        assertEquals(0.1f, settings.areaPortrait.left, 1e-6);
        assertEquals(0.45f, settings.areaPortrait.bottom, 1e-6);
        assertEquals(0.375f, settings.areaLandscape.top, 1e-6);
        assertEquals("[0-9]+", settings.regex.pattern());
        settings = new TextRecognitionSettings(new JSONObject(
                "{\"areaLandscape\": {\"x\": 0, \"y\": 0.3, \"width\": 1, \"height\": 0.4}}"));
        // Here only the landscape area is given: its bottom is 0.3 + 0.4 = 0.7, the portrait
        // bottom is expected to be 0.6, and a missing regex stays null.
        assertEquals(0.7f, settings.areaLandscape.bottom, 1e-6);
        assertEquals(0.6f, settings.areaPortrait.bottom, 1e-6);
        assertNull(settings.regex);
        // An area object with only x is rejected with JSONParseException rather than filled with
        // defaults.
        assertThrows(JSONParseException.class,
                () -> new TextRecognitionSettings(new JSONObject("{\"areaPortrait\": {\"x\": 0}}")));
    }
}
