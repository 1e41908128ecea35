/*
 * Builds NV21 test frames: grey() gives a blank buffer, draw() paints a ZXing-encoded code into
 * its luminance rows in place, and twoCodes() chains them into the fixed boxes the tests check
 * detected corners against.
 */
package com.belritra.recognition;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/** Draws codes with ZXing's writers onto grey NV21 frames, and sets the licence verdict for tests. */
public final class Frames {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 480;

    private Frames() {}

    /** The licence verdict of the native stand-in; only tests call this. */
    public static void setLicensed(boolean licensed) {
        Native.sLicenseValid = licensed;
    }

    /** An empty grey NV21 frame of WIDTH x HEIGHT. */
    public static byte[] grey() {
        // Y plane of 640 x 480 bytes plus half again for the interleaved chroma, so 307200 * 3 / 2
        // = 460800 bytes; 128 makes every byte mid grey.
        byte[] frame = new byte[WIDTH * HEIGHT * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        return frame;
    }

    /** Draws a code into the Y plane of the frame, its box at left, top of size width x height. */
    public static byte[] draw(byte[] frame, BarcodeFormat format, String contents, int left, int top,
            int width, int height) {
        BitMatrix matrix;
        try {
            matrix = new MultiFormatWriter().encode(contents, format, width, height);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Row-major into the Y plane with no bound check, so the box must fit the frame:
                // the module at 0, 0 of a box at 20, 140 lands at 140 * 640 + 20 = 89620.
                frame[(top + y) * WIDTH + left + x] = (byte) (matrix.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    /** An EAN-13 (in 20..300 x 140..340) and a QR code (in 360..600 x 120..360). */
    public static byte[] twoCodes() {
        byte[] frame = draw(grey(), BarcodeFormat.EAN_13, "4006381333931", 20, 140, 280, 200);
        return draw(frame, BarcodeFormat.QR_CODE, "hello", 360, 120, 240, 240);
    }
}
