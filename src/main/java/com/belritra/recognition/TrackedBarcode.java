/*
 * Wrapper for a tracked object's handle whose getters ask Native on every call, so the values
 * match the native state at that moment. Locations come back as flat int arrays and are turned
 * into new Quadrilateral objects. Instances are made inside this package, as BarcodeScanner does.
 */
package com.belritra.recognition;

/**
 * A code followed across the frames of a sequence; it keeps its id while it stays in view.
 */
public final class TrackedBarcode extends NativeHandle {

    TrackedBarcode(long handle) {
        super(handle);
    }

    public long getId() {
        return Native.sc_tracked_object_get_id(mNative);
    }

    public Quadrilateral getLocation() {
        return toQuadrilateral(Native.sc_tracked_object_get_location(mNative));
    }

    /**
     * The location expected in the next frame, from the last move.
     */
    public Quadrilateral getPredictedLocation() {
        return toQuadrilateral(Native.sc_tracked_object_get_predicted_location(mNative));
    }

    /**
     * True once the code was seen in the frame before, so its indicator moves rather than appears.
     */
    public boolean shouldAnimateFromPreviousToNextState() {
        return Native.sc_tracked_object_should_animate(mNative);
    }

    public boolean isRecognized() {
        return Native.sc_tracked_object_is_recognized(mNative);
    }

    /**
     * xy holds x and y of the top left, top right, bottom left and bottom right corners.
     */
    private static Quadrilateral toQuadrilateral(int[] xy) {
        // Needs at least 8 ints in this corner order: [0,0, 10,0, 0,10, 10,10] gives a 10-pixel
        // square with its top left corner at the origin.
        Quadrilateral q = new Quadrilateral();
        q.top_left.set(xy[0], xy[1]);
        q.top_right.set(xy[2], xy[3]);
        q.bottom_left.set(xy[4], xy[5]);
        q.bottom_right.set(xy[6], xy[7]);
        return q;
    }

    @Override
    protected void release(long handle) {
        Native.sc_tracked_object_release(handle);
    }
}
