package com.belritra.recognition;

import android.graphics.Point;

public final class Barcode extends NativeHandle {

    /**
     * These values are read from the native library when the class initializes, so that library
     * must be loaded first. Because they are not compile-time constants, they cannot be used as
     * switch case labels.
     */
    public static final int SYMBOLOGY_UNKNOWN = Native.SC_SYMBOLOGY_UNKNOWN_get(); // Unknown
    public static final int SYMBOLOGY_EAN13 = Native.SC_SYMBOLOGY_EAN13_get(); // EAN-13 (1D)
    public static final int SYMBOLOGY_EAN8 = Native.SC_SYMBOLOGY_EAN8_get(); // EAN-8 (1D)
    public static final int SYMBOLOGY_UPCA = Native.SC_SYMBOLOGY_UPCA_get(); // UPC-A (1D)
    public static final int SYMBOLOGY_UPCE = Native.SC_SYMBOLOGY_UPCE_get(); // UPC-E (1D)
    public static final int SYMBOLOGY_CODE128 = Native.SC_SYMBOLOGY_CODE128_get(); // Code 128 (1D)
    public static final int SYMBOLOGY_CODE11 = Native.SC_SYMBOLOGY_CODE11_get(); // Code 11 (1D)
    public static final int SYMBOLOGY_CODE39 = Native.SC_SYMBOLOGY_CODE39_get(); // Code 39 (1D)
    public static final int SYMBOLOGY_CODE93 = Native.SC_SYMBOLOGY_CODE93_get(); // Code 93 (1D)
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = Native.SC_SYMBOLOGY_INTERLEAVED_2_OF_5_get(); // ITF (1D)
    public static final int SYMBOLOGY_QR = Native.SC_SYMBOLOGY_QR_get(); // QR Code (2D)
    public static final int SYMBOLOGY_DATA_MATRIX = Native.SC_SYMBOLOGY_DATA_MATRIX_get(); // Data Matrix (2D)
    public static final int SYMBOLOGY_PDF417 = Native.SC_SYMBOLOGY_PDF417_get(); // PDF417 (2D)
    public static final int SYMBOLOGY_MSI_PLESSEY = Native.SC_SYMBOLOGY_MSI_PLESSEY_get(); // MSI Plessey (1D)
    public static final int SYMBOLOGY_GS1_DATABAR = Native.SC_SYMBOLOGY_GS1_DATABAR_get(); // RSS-14 (1D)
    public static final int SYMBOLOGY_GS1_DATABAR_EXPANDED = Native.SC_SYMBOLOGY_GS1_DATABAR_EXPANDED_get(); // RSS Expanded (1D)
    public static final int SYMBOLOGY_GS1_DATABAR_LIMITED = Native.SC_SYMBOLOGY_GS1_DATABAR_LIMITED_get(); // RSS Limited (1D)
    public static final int SYMBOLOGY_CODABAR = Native.SC_SYMBOLOGY_CODABAR_get(); // Codabar (1D)
    public static final int SYMBOLOGY_AZTEC = Native.SC_SYMBOLOGY_AZTEC_get(); // Aztec Code (2D)
    public static final int SYMBOLOGY_MAXICODE = Native.SC_SYMBOLOGY_MAXICODE_get(); // Maxicode (2D)
    public static final int SYMBOLOGY_TWO_DIGIT_ADD_ON = Native.SC_SYMBOLOGY_TWO_DIGIT_ADD_ON_get(); // 2-digit Add-on (1D)
    public static final int SYMBOLOGY_FIVE_DIGIT_ADD_ON = Native.SC_SYMBOLOGY_FIVE_DIGIT_ADD_ON_get(); // 5-digit Add-on (1D)

    /**
     * SYMBOLOGY_UNKNOWN is deliberately left out, so this lists only symbologies that can actually
     * be decoded.
     */
    public static final int[] ALL_SYMBOLOGIES = {
        SYMBOLOGY_EAN13,
        SYMBOLOGY_EAN8,
        SYMBOLOGY_UPCA,
        SYMBOLOGY_UPCE,
        SYMBOLOGY_CODE11,
        SYMBOLOGY_CODE128,
        SYMBOLOGY_CODE39,
        SYMBOLOGY_CODE93,
        SYMBOLOGY_INTERLEAVED_2_OF_5,
        SYMBOLOGY_QR,
        SYMBOLOGY_DATA_MATRIX,
        SYMBOLOGY_PDF417,
        SYMBOLOGY_MSI_PLESSEY,
        SYMBOLOGY_GS1_DATABAR,
        SYMBOLOGY_GS1_DATABAR_EXPANDED,
        SYMBOLOGY_GS1_DATABAR_LIMITED,
        SYMBOLOGY_CODABAR,
        SYMBOLOGY_AZTEC,
        SYMBOLOGY_MAXICODE,
        SYMBOLOGY_TWO_DIGIT_ADD_ON,
        SYMBOLOGY_FIVE_DIGIT_ADD_ON,
    };

    /**
     * Returns the symbology of the recognized barcode.
     *
     * @return symbology identifier
     */
    public int getSymbology() {
        return Native.sc_barcode_get_symbology(mNative);
    }

    /**
     * Returns a readable name for the symbology.
     *
     * @return readable name
     */
    public String getSymbologyName() {
        return Native.sc_symbology_to_string(getSymbology());
    }

    /**
     * Provides information about whether the barcode contains GS1 data.
     *
     * @return whether the code is GS1-compliant
     */
    public boolean isGs1DataCarrier() {
        // The native call returns an int; only positive values count as true.
        return Native.sc_barcode_is_gs1_data_carrier(mNative) > 0;
    }

    /**
     * Indicates whether the code was decoded.
     *
     * @return whether the code was decoded
     */
    public boolean isRecognized() {
        return Native.sc_barcode_is_recognized(mNative) > 0;
    }

    /**
     * Returns the raw data of the recognized barcode.
     *
     * @return raw data
     */
    public byte[] getRawData() {
        // The length is queried first so the array is sized exactly for the fill that follows; a
        // length of 0 gives an empty array.
        int length = Native.sc_barcode_get_data_length(mNative);
        byte[] rawData = new byte[length];
        Native.sc_barcode_fill_data(mNative, rawData);
        return rawData;
    }

    /**
     * Returns the string representation of barcode data
     *
     * @return string representation of barcode data
     */
    public String getData() {
        byte[] rawData = getRawData();
        // Decodes with the platform default charset, which is UTF-8 on Android, so binary payloads
        // may not round-trip; use getRawData for exact bytes.
        return new String(rawData);
    }

    /**
     * Returns the number of symbols of the barcode.
     *
     * @return number of symbols
     */
    public int getSymbolCount() {
        return Native.sc_barcode_get_symbol_count(mNative);
    }

    /**
     * Returns the identifier of the frame the barcode was found in.
     *
     * @return frame id
     */
    public int getFrameId() {
        // The narrowing cast keeps only the low 32 bits of the native frame id.
        return (int) Native.sc_barcode_get_frame_id(mNative);
    }

    /**
     * Returns the 2D location of a quadrilateral in the frame that is bounding the code.
     *
     * @return quadrilateral on the frame bounding the code
     */
    public Quadrilateral getLocation() {
        Quadrilateral q = new Quadrilateral();
        // The native quadrilateral is allocated per call and owned here, so it must be freed once
        // all four corners are copied into the Java object.
        long nativeQuad = Native.sc_barcode_get_location(mNative);
        assignPoint(Native.ScQuadrilateral_top_left_get(nativeQuad), q.top_left);
        assignPoint(Native.ScQuadrilateral_top_right_get(nativeQuad), q.top_right);
        assignPoint(Native.ScQuadrilateral_bottom_left_get(nativeQuad), q.bottom_left);
        assignPoint(Native.ScQuadrilateral_bottom_right_get(nativeQuad), q.bottom_right);
        // This must stay after the last corner read, because the corner getters read from this
        // same native memory.
        Native.delete_ScQuadrilateral(nativeQuad);
        return q;
    }

    /**
     * Writes into the existing Point in place, so every corner of the Quadrilateral must already
     * be non-null.
     */
    private void assignPoint(long nativePoint, Point point) {
        point.x = Native.ScPoint_x_get(nativePoint);
        point.y = Native.ScPoint_y_get(nativePoint);
    }

    // package private
    Barcode(long handle) {
        super(handle);
    }

    /**
     * Releases the native barcode; NativeHandle passes in the handle it owns.
     */
    @Override
    protected void release(long handle) {
        Native.sc_barcode_release(handle);
    }

    public static String symbologyToString(int sym) {
        return Native.sc_symbology_to_string(sym);
    }
}
