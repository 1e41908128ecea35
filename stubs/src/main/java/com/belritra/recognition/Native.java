/*
 * Stand-in for the maker's native recognition library, which can't be had. Handles are long ids
 * into a table of Java objects. Frames are decoded for real by ZXing on their luminance (Y) plane.
 * The licence check stays in force: an empty key is missing, and every other key goes to the
 * licence server, whose stand-in here always refuses.
 */
package com.belritra.recognition;

import android.graphics.Point;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;
import com.google.zxing.multi.MultipleBarcodeReader;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Maps long handles to Java objects in one shared concurrent table, which every handle-taking call
 * reads. A frame reaches process only after its context's frame sequence has been started. It must
 * then pass the licence verdict, gets the next frame id, and has its luminance plane decoded by
 * ZXing: QR codes by the QR multi reader, other formats by the generic reader. The codes go to
 * each scanner registered on that context. A tracking scanner keeps the id of a code seen again
 * with equal symbology and bytes, along with its former location. The code and tracked-object
 * getters wrap each item in a new handle that the caller must release.
 */
final class Native {
    private Native() {}

    /** The licence verdict. Only a test's own call sets it; nothing in the library does. */
    static boolean sLicenseValid = false;

    private static final Map<Long, Object> sHandles = new ConcurrentHashMap<>();
    private static final AtomicLong sNextHandle = new AtomicLong(1);

    private static long put(Object object) {
        long handle = sNextHandle.getAndIncrement();
        sHandles.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long handle) {
        return (T) sHandles.get(handle);
    }

    private static void free(long handle) {
        Object object = sHandles.remove(handle);
        if (object instanceof long[]) {
            for (long child : (long[]) object) {
                sHandles.remove(child);
            }
        }
    }

    // Statuses
    private static final String[] STATUS_MESSAGES = {
        "Unknown status.",
        "Success.",
        "An internal error occurred.",
        "The frame sequence was not started.",
        "The image data is not supported.",
        "The image data is inconsistent with the image description.",
        "The licence could not be validated: there is no network connection.",
        "The licence validation failed.",
        "The licence validation failed: the request was malformed (400).",
        "The licence validation failed: the licence was refused (403).",
        "The licence key is missing.",
        "The licence key has expired.",
        "The licence is not valid for this platform.",
        "The licence is not valid for this application id.",
        "The licence is not valid for this device.",
        "The licence is not valid for this SDK version.",
    };
    private static final int UNKNOWN = 0, SUCCESS = 1, INTERNAL_ERROR = 2,
            FRAME_SEQUENCE_NOT_STARTED = 3, UNSUPPORTED_IMAGE_DATA = 4,
            INCONSISTENT_IMAGE_DATA = 5, LICENSE_VALIDATION_FAILED = 7, LICENSE_KEY_MISSING = 10;

    static int SC_RECOGNITION_CONTEXT_STATUS_UNKNOWN_get() { return UNKNOWN; }
    static int SC_RECOGNITION_CONTEXT_STATUS_SUCCESS_get() { return SUCCESS; }
    static int SC_RECOGNITION_CONTEXT_STATUS_INTERNAL_ERROR_get() { return INTERNAL_ERROR; }
    static int SC_RECOGNITION_CONTEXT_STATUS_FRAME_SEQUENCE_NOT_STARTED_get() { return FRAME_SEQUENCE_NOT_STARTED; }
    static int SC_RECOGNITION_CONTEXT_STATUS_UNSUPPORTED_IMAGE_DATA_get() { return UNSUPPORTED_IMAGE_DATA; }
    static int SC_RECOGNITION_CONTEXT_STATUS_INCONSISTENT_IMAGE_DATA_get() { return INCONSISTENT_IMAGE_DATA; }
    static int SC_RECOGNITION_CONTEXT_STATUS_NO_NETWORK_CONNECTION_get() { return 6; }
    static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_get() { return LICENSE_VALIDATION_FAILED; }
    static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_400_get() { return 8; }
    static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_VALIDATION_FAILED_403_get() { return 9; }
    static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_MISSING_get() { return LICENSE_KEY_MISSING; }
    static int SC_RECOGNITION_CONTEXT_STATUS_LICENSE_KEY_EXPIRED_get() { return 11; }
    static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_PLATFORM_get() { return 12; }
    static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_APP_ID_get() { return 13; }
    static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_DEVICE_get() { return 14; }
    static int SC_RECOGNITION_CONTEXT_STATUS_INVALID_SDK_VERSION_get() { return 15; }

    static String sc_context_status_flag_get_message(int status) {
        return status >= 0 && status < STATUS_MESSAGES.length ? STATUS_MESSAGES[status] : STATUS_MESSAGES[UNKNOWN];
    }

    static String sc_get_framework_version() {
        return "0.1-stand-in";
    }

    // Symbologies: SYMBOLOGIES[i] is named NAMES[i]; ZXing's formats map onto them below.
    private static final String[] NAMES = {
        "unknown", "ean13", "ean8", "upca", "upce", "code128", "code11", "code39", "code93", "itf",
        "qr", "data-matrix", "pdf417", "msi-plessey", "databar", "databar-expanded",
        "databar-limited", "codabar", "aztec", "maxicode", "two-digit-add-on", "five-digit-add-on",
    };

    private static int symbology(int index) {
        return index == 0 ? 0 : 1 << (index - 1);
    }

    static int SC_SYMBOLOGY_UNKNOWN_get() { return symbology(0); }
    static int SC_SYMBOLOGY_EAN13_get() { return symbology(1); }
    static int SC_SYMBOLOGY_EAN8_get() { return symbology(2); }
    static int SC_SYMBOLOGY_UPCA_get() { return symbology(3); }
    static int SC_SYMBOLOGY_UPCE_get() { return symbology(4); }
    static int SC_SYMBOLOGY_CODE128_get() { return symbology(5); }
    static int SC_SYMBOLOGY_CODE11_get() { return symbology(6); }
    static int SC_SYMBOLOGY_CODE39_get() { return symbology(7); }
    static int SC_SYMBOLOGY_CODE93_get() { return symbology(8); }
    static int SC_SYMBOLOGY_INTERLEAVED_2_OF_5_get() { return symbology(9); }
    static int SC_SYMBOLOGY_QR_get() { return symbology(10); }
    static int SC_SYMBOLOGY_DATA_MATRIX_get() { return symbology(11); }
    static int SC_SYMBOLOGY_PDF417_get() { return symbology(12); }
    static int SC_SYMBOLOGY_MSI_PLESSEY_get() { return symbology(13); }
    static int SC_SYMBOLOGY_GS1_DATABAR_get() { return symbology(14); }
    static int SC_SYMBOLOGY_GS1_DATABAR_EXPANDED_get() { return symbology(15); }
    static int SC_SYMBOLOGY_GS1_DATABAR_LIMITED_get() { return symbology(16); }
    static int SC_SYMBOLOGY_CODABAR_get() { return symbology(17); }
    static int SC_SYMBOLOGY_AZTEC_get() { return symbology(18); }
    static int SC_SYMBOLOGY_MAXICODE_get() { return symbology(19); }
    static int SC_SYMBOLOGY_TWO_DIGIT_ADD_ON_get() { return symbology(20); }
    static int SC_SYMBOLOGY_FIVE_DIGIT_ADD_ON_get() { return symbology(21); }

    static String sc_symbology_to_string(int symbology) {
        for (int i = 0; i < NAMES.length; i++) {
            if (symbology(i) == symbology) {
                return NAMES[i];
            }
        }
        return NAMES[0];
    }

    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);
    static {
        FORMATS.put(BarcodeFormat.EAN_13, symbology(1));
        FORMATS.put(BarcodeFormat.EAN_8, symbology(2));
        FORMATS.put(BarcodeFormat.UPC_A, symbology(3));
        FORMATS.put(BarcodeFormat.UPC_E, symbology(4));
        FORMATS.put(BarcodeFormat.CODE_128, symbology(5));
        FORMATS.put(BarcodeFormat.CODE_39, symbology(7));
        FORMATS.put(BarcodeFormat.CODE_93, symbology(8));
        FORMATS.put(BarcodeFormat.ITF, symbology(9));
        FORMATS.put(BarcodeFormat.QR_CODE, symbology(10));
        FORMATS.put(BarcodeFormat.DATA_MATRIX, symbology(11));
        FORMATS.put(BarcodeFormat.PDF_417, symbology(12));
        FORMATS.put(BarcodeFormat.RSS_14, symbology(14));
        FORMATS.put(BarcodeFormat.RSS_EXPANDED, symbology(15));
        FORMATS.put(BarcodeFormat.CODABAR, symbology(17));
        FORMATS.put(BarcodeFormat.AZTEC, symbology(18));
        FORMATS.put(BarcodeFormat.MAXICODE, symbology(19));
    }

    /** ZXing's symbology identifiers of the GS1 variants. */
    private static final List<String> GS1_IDENTIFIERS = Arrays.asList("]C1", "]d2", "]Q3", "]e0");

    // Points and quadrilaterals: a quadrilateral is a long[] of its four corner handles.
    static int ScPoint_x_get(long point) { return Native.<Point>get(point).x; }
    static int ScPoint_y_get(long point) { return Native.<Point>get(point).y; }
    static long ScQuadrilateral_top_left_get(long quad) { return Native.<long[]>get(quad)[0]; }
    static long ScQuadrilateral_top_right_get(long quad) { return Native.<long[]>get(quad)[1]; }
    static long ScQuadrilateral_bottom_left_get(long quad) { return Native.<long[]>get(quad)[2]; }
    static long ScQuadrilateral_bottom_right_get(long quad) { return Native.<long[]>get(quad)[3]; }
    static void delete_ScQuadrilateral(long quad) { free(quad); }

    /** A code found in a frame; location holds x, y of top left, top right, bottom left, bottom right. */
    private static final class Code {
        final int symbology;
        final byte[] data;
        final boolean gs1;
        final long frameId;
        final int[] location;

        Code(int symbology, byte[] data, boolean gs1, long frameId, int[] location) {
            this.symbology = symbology;
            this.data = data;
            this.gs1 = gs1;
            this.frameId = frameId;
            this.location = location;
        }

        boolean sameCode(Code other) {
            return symbology == other.symbology && Arrays.equals(data, other.data);
        }
    }

    static int sc_barcode_get_symbology(long barcode) { return Native.<Code>get(barcode).symbology; }
    static int sc_barcode_is_gs1_data_carrier(long barcode) { return Native.<Code>get(barcode).gs1 ? 1 : 0; }
    static int sc_barcode_is_recognized(long barcode) { return 1; }
    static int sc_barcode_get_data_length(long barcode) { return Native.<Code>get(barcode).data.length; }
    static int sc_barcode_get_symbol_count(long barcode) { return 1; }
    static long sc_barcode_get_frame_id(long barcode) { return Native.<Code>get(barcode).frameId; }
    static void sc_barcode_release(long barcode) { free(barcode); }

    static void sc_barcode_fill_data(long barcode, byte[] target) {
        byte[] data = Native.<Code>get(barcode).data;
        System.arraycopy(data, 0, target, 0, Math.min(data.length, target.length));
    }

    static long sc_barcode_get_location(long barcode) {
        int[] xy = Native.<Code>get(barcode).location;
        long[] corners = new long[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = put(new Point(xy[2 * i], xy[2 * i + 1]));
        }
        return put(corners);
    }

    // Tracked objects: snapshots of one tracked code after one frame.
    private static final class Tracked {
        final long id;
        final Code code;
        final int[] previous;
        final boolean animate;

        Tracked(long id, Code code, int[] previous, boolean animate) {
            this.id = id;
            this.code = code;
            this.previous = previous;
            this.animate = animate;
        }
    }

    static long sc_tracked_object_get_id(long tracked) { return Native.<Tracked>get(tracked).id; }
    static int[] sc_tracked_object_get_location(long tracked) { return Native.<Tracked>get(tracked).code.location.clone(); }
    static boolean sc_tracked_object_should_animate(long tracked) { return Native.<Tracked>get(tracked).animate; }
    static boolean sc_tracked_object_is_recognized(long tracked) { return true; }
    static void sc_tracked_object_release(long tracked) { free(tracked); }

    /** Extrapolates the last move: location + (location - previous location). */
    static int[] sc_tracked_object_get_predicted_location(long tracked) {
        Tracked t = get(tracked);
        int[] predicted = t.code.location.clone();
        for (int i = 0; t.previous != null && i < predicted.length; i++) {
            predicted[i] += predicted[i] - t.previous[i];
        }
        return predicted;
    }

    // Image descriptions: {width, height} of a grey or NV21 frame, Y plane first.
    static long sc_image_description_new(int width, int height) { return put(new int[] {width, height}); }
    static void sc_image_description_release(long description) { free(description); }

    // Image planes: {channel, width, height, x subsampling, y subsampling, pixel stride, row stride}
    // with the buffer beside it. An array is a long[] of its plane handles.
    private static final class Plane {
        int[] layout;
        ByteBuffer buffer;
    }

    static int SC_PLANE_CHANNEL_Y_get() { return 1; }
    static int SC_PLANE_CHANNEL_U_get() { return 2; }
    static int SC_PLANE_CHANNEL_V_get() { return 3; }

    static long sc_image_plane_make_array(int count) {
        long[] planes = new long[count];
        for (int i = 0; i < count; i++) {
            planes[i] = put(new Plane());
        }
        return put(planes);
    }

    static long sc_image_plane_array_get(long array, int index) { return Native.<long[]>get(array)[index]; }
    static void sc_image_plane_free_array(long array) { free(array); }
    static void sc_image_plane_set_buffer(long plane, ByteBuffer buffer) { Native.<Plane>get(plane).buffer = buffer; }

    static void sc_image_plane_assign(long plane, int channel, int width, int height, int subsamplingX,
            int subsamplingY, int pixelStride, int rowStride) {
        Native.<Plane>get(plane).layout = new int[] {channel, width, height, subsamplingX, subsamplingY,
                pixelStride, rowStride};
    }

    // Recognition contexts
    private static final class Context {
        final String licenseKey;
        final String deviceId;
        final List<Scanner> scanners = new CopyOnWriteArrayList<>();
        boolean sequenceStarted;
        long frameCount;
        float latitude;
        float longitude;

        Context(String licenseKey, String deviceId) {
            this.licenseKey = licenseKey;
            this.deviceId = deviceId;
        }
    }

    static long sc_recognition_context_new_full(String licenseKey, String writablePath, String platform,
            String platformVersion, String frameworkName, String deviceModel, String appId,
            String deviceId, String deviceName, String externalId) {
        return put(new Context(licenseKey == null ? "" : licenseKey, deviceId));
    }

    /** The device id that the context was created with. */
    static String sc_recognition_context_get_device_id(long context) { return Native.<Context>get(context).deviceId; }
    static void sc_recognition_context_start_new_frame_sequence(long context) { Native.<Context>get(context).sequenceStarted = true; }
    static void sc_recognition_context_end_frame_sequence(long context) { Native.<Context>get(context).sequenceStarted = false; }
    static void sc_recognition_context_release(long context) { free(context); }

    static void sc_recognition_context_set_geographical_location(long context, float latitude, float longitude) {
        Context c = get(context);
        c.latitude = latitude;
        c.longitude = longitude;
    }

    static long sc_recognition_context_process_frame(long context, long description, byte[] data) {
        int[] size = get(description);
        if (data == null || data.length < size[0] * size[1]) {
            return put(INCONSISTENT_IMAGE_DATA);
        }
        return put(process(get(context), data, size[0], size[1]));
    }

    static long sc_recognition_context_process_planes(long context, long array, int count) {
        Plane y = null;
        for (long handle : Native.<long[]>get(array)) {
            Plane plane = get(handle);
            if (plane.layout != null && plane.layout[0] == SC_PLANE_CHANNEL_Y_get()) {
                y = plane;
            }
        }
        if (y == null || y.buffer == null) {
            return put(UNSUPPORTED_IMAGE_DATA);
        }
        int width = y.layout[1], height = y.layout[2], pixelStride = y.layout[5], rowStride = y.layout[6];
        ByteBuffer buffer = y.buffer.duplicate();
        if (buffer.remaining() < (height - 1) * rowStride + (width - 1) * pixelStride + 1) {
            return put(INCONSISTENT_IMAGE_DATA);
        }
        byte[] luminance = new byte[width * height];
        int start = buffer.position();
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                luminance[row * width + col] = buffer.get(start + row * rowStride + col * pixelStride);
            }
        }
        return put(process(get(context), luminance, width, height));
    }

    static int ScProcessFrameResult_status_get(long result) { return Native.<Integer>get(result); }
    static void delete_ScProcessFrameResult(long result) { free(result); }

    private static int process(Context context, byte[] luminance, int width, int height) {
        if (!context.sequenceStarted) {
            return FRAME_SEQUENCE_NOT_STARTED;
        }
        int licenseStatus = sLicenseValid ? SUCCESS
                : context.licenseKey.isEmpty() ? LICENSE_KEY_MISSING
                : LicenseServer.validate(context.licenseKey);
        if (licenseStatus != SUCCESS) {
            return licenseStatus;
        }
        long frameId = ++context.frameCount;
        List<Code> codes = decode(luminance, width, height, frameId);
        for (Scanner scanner : context.scanners) {
            scanner.update(codes);
        }
        return SUCCESS;
    }

    private static List<Code> decode(byte[] luminance, int width, int height, long frameId) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0,
                width, height, false);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        // QR codes through ZXing's QR multi reader: the generic one loses both codes of a frame
        // when its QR detector mixes their finder patterns. Every other format through the generic.
        Map<DecodeHintType, Object> otherHints = new EnumMap<>(hints);
        otherHints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.complementOf(EnumSet.of(BarcodeFormat.QR_CODE)));
        List<Result> results = new ArrayList<>(decodeMultiple(new QRCodeMultiReader(), bitmap, hints));
        results.addAll(decodeMultiple(new GenericMultipleBarcodeReader(new MultiFormatReader()), bitmap, otherHints));
        List<Code> codes = new ArrayList<>();
        for (Result result : results) {
            Integer symbology = FORMATS.get(result.getBarcodeFormat());
            if (symbology == null) {
                continue;
            }
            Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
            Object identifier = metadata == null ? null : metadata.get(ResultMetadataType.SYMBOLOGY_IDENTIFIER);
            codes.add(new Code(symbology, result.getText().getBytes(StandardCharsets.UTF_8),
                    GS1_IDENTIFIERS.contains(identifier), frameId, bounds(result.getResultPoints())));
        }
        return codes;
    }

    private static List<Result> decodeMultiple(MultipleBarcodeReader reader, BinaryBitmap bitmap,
            Map<DecodeHintType, Object> hints) {
        try {
            return Arrays.asList(reader.decodeMultiple(bitmap, hints));
        } catch (NotFoundException e) {
            return new ArrayList<>();
        }
    }

    /** The box around the result points, as the four corners of a quadrilateral. */
    private static int[] bounds(ResultPoint[] points) {
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (ResultPoint point : points) {
            left = Math.min(left, point.getX());
            right = Math.max(right, point.getX());
            top = Math.min(top, point.getY());
            bottom = Math.max(bottom, point.getY());
        }
        int l = Math.round(left), t = Math.round(top), r = Math.round(right), b = Math.round(bottom);
        return new int[] {l, t, r, t, l, b, r, b};
    }

    /** Stand-in for the licence server, which can't be had: it refuses every key. */
    private static final class LicenseServer {
        static int validate(String licenseKey) {
            return LICENSE_VALIDATION_FAILED;
        }
    }

    // Barcode scanners: after each frame, its codes and, with tracking on, its tracked codes.
    private static final class Scanner {
        final Context context;
        final boolean tracking;
        final Map<Long, Tracked> tracked = new HashMap<>();
        long nextTrackId = 1;
        List<Code> codes = new ArrayList<>();

        Scanner(Context context, boolean tracking) {
            this.context = context;
            this.tracking = tracking;
        }

        synchronized void update(List<Code> frameCodes) {
            codes = frameCodes;
            if (!tracking) {
                return;
            }
            Map<Long, Tracked> before = new HashMap<>(tracked);
            tracked.clear();
            for (Code code : frameCodes) {
                Tracked match = null;
                for (Tracked t : before.values()) {
                    if (t.code.sameCode(code)) {
                        match = t;
                        break;
                    }
                }
                if (match != null) {
                    before.remove(match.id);
                    tracked.put(match.id, new Tracked(match.id, code, match.code.location, true));
                } else {
                    long id = nextTrackId++;
                    tracked.put(id, new Tracked(id, code, null, false));
                }
            }
        }
    }

    static long sc_barcode_scanner_new(long context, boolean tracking) {
        Context c = get(context);
        Scanner scanner = new Scanner(c, tracking);
        c.scanners.add(scanner);
        return put(scanner);
    }

    static void sc_barcode_scanner_release(long scanner) {
        Scanner removed = (Scanner) sHandles.remove(scanner);
        removed.context.scanners.remove(removed);
    }

    /** Handles of the codes recognized in the last frame; each is released by its owner. */
    static long[] sc_barcode_scanner_get_recognized_codes(long scanner) {
        Scanner s = get(scanner);
        synchronized (s) {
            return s.codes.stream().mapToLong(Native::put).toArray();
        }
    }

    /** Handles of the codes tracked after the last frame; each is released by its owner. */
    static long[] sc_barcode_scanner_get_tracked_objects(long scanner) {
        Scanner s = get(scanner);
        synchronized (s) {
            return s.tracked.values().stream().mapToLong(Native::put).toArray();
        }
    }
}
