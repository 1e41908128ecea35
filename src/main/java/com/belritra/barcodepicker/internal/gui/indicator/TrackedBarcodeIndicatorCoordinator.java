/*
 * Draws one outline per tracked barcode over the camera preview, colours it by whether the code is
 * tracked, recognized or rejected, and moves it toward the code's predicted location. didProcess
 * snapshots the session's tracked and rejected codes. setTrackedBarcodes posts those snapshots to
 * the main looper, where the map of LocationMovement objects is reconciled: ids that vanished are
 * dropped, new ids get a movement, and every current id is sent toward its new target.
 * internalDraw then paints the outlines grouped by state. While the coordinator is inactive,
 * incoming frames are ignored, and deactivating empties the map.
 */
package com.belritra.barcodepicker.internal.gui.indicator;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belritra.barcodepicker.internal.InternalProcessFrameListener;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.gui.indicator.animation.FloatPropertyCompat;
import com.belritra.barcodepicker.internal.gui.indicator.animation.SpringAnimation;
import com.belritra.base.camera.capturedImage.ImageBuffer;
import com.belritra.base.camera.capturedImage.ImageMetadata;
import com.belritra.recognition.Quadrilateral;
import com.belritra.recognition.TrackedBarcode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts both as a frame listener that receives session results and as the indicator that draws
 * them, using one map shared between the two roles.
 */
public class TrackedBarcodeIndicatorCoordinator extends BaseBarcodeIndicator implements InternalProcessFrameListener {

    /**
     * Keyed by tracked barcode id. The posted runnable adds and removes entries, setActive(false)
     * clears them, and drawState iterates them on every draw.
     */
    protected final Map<Long, LocationMovement> mTrackedMovements;
    /**
     * Bound to the main looper, so the reconciliation runnable, and the animations it starts, run
     * on the main thread no matter which thread delivers frames.
     */
    protected final Handler mMainHandler = new Handler(Looper.getMainLooper());
    protected final Map<Integer, Integer> mColors;
    /**
     * When true, startMovement always snaps outlines to their target, whatever each barcode's own
     * animation flag says.
     */
    private final boolean mTrackingAnimationDisabled;

    /**
     * Starts with no movements and a default colour for each of the three states; setColors can
     * later override any of them.
     */
    public TrackedBarcodeIndicatorCoordinator(Context context, View scannerView, boolean trackingAnimationDisabled) {
        super(context);

        mTrackingAnimationDisabled = trackingAnimationDisabled;

        mTrackedMovements = new HashMap<>();

        // States: 1 = tracked, 2 = recognized, 3 = rejected.
        mColors = new HashMap<>();
        // Tracked and recognized get the same default colour, so only rejected codes look
        // different until setColors separates them.
        mColors.put(1, 0xBF39FF90);
        mColors.put(2, 0xBF39FF90);
        mColors.put(3, 0xBFC5C0C0);
    }

    /**
     * Implementation of method declared in {@link com.belritra.barcodepicker.internal.InternalProcessFrameListener}.
     *
     * @param imageBuffer Not used.
     * @param metaData    Not used.
     * @param session     Current scan session.
     */
    @Override
    public void didProcess(ImageBuffer imageBuffer, ImageMetadata metaData, ScanSessionImpl session) {
        // Pass copies of the session data on to the main thread.
        Map<Long, TrackedBarcode> codesCopy = new HashMap<>(session.getTrackedCodes());
        // The rejected set is copied for the same reason as the tracked map: the runnable reads
        // both later, after the session may have changed.
        Set<Long> rejectedCodesCopy = new HashSet<>(session.getAllRejectedTrackedCodes());
        setTrackedBarcodes(codesCopy, rejectedCodesCopy);
    }

    /**
     * Does nothing while inactive; otherwise only queues work, so the map is never touched here.
     * Callers must not modify the passed collections afterwards, because the runnable reads them
     * later.
     */
    public synchronized void setTrackedBarcodes(final Map<Long, TrackedBarcode> codes,
                                                final Set<Long> rejectedCodes) {
        if (!isActive()) {
            return;
        }

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Copied so the loops below iterate a fixed set of ids even if the passed map is
                // modified.
                Set<Long> newIdSet = new HashSet<>(codes.keySet());

                // Ids are copied into a list because removing entries from the map while iterating
                // its own keySet would throw ConcurrentModificationException.
                List<Long> currentIds = new ArrayList<>(mTrackedMovements.keySet());

                // First, delete all codes that are not tracked anymore, so their
                // indicator is no longer drawn.
                for (Long id : currentIds) {
                    if (!newIdSet.contains(id)) {
                        mTrackedMovements.remove(id);
                    }
                }

                // Example: the map holds ids {1, 2} and the frame brings {2, 5}. Id 1 was removed
                // above. Id 2 reuses its movement and springs, and id 5 gets a fresh movement.
                for (Long id : newIdSet) {
                    TrackedBarcode trackedBarcode = codes.get(id);
                    LocationMovement movement;
                    if (mTrackedMovements.containsKey(id)) {
                        movement = mTrackedMovements.get(id);
                    } else {
                        // A new movement starts at the code's current location and is then moved
                        // to its predicted location. On its first frame the outline can therefore
                        // spring forward rather than appear at the target.
                        movement = new LocationMovement(trackedBarcode.getLocation());
                        mTrackedMovements.put(id, movement);
                    }
                    // The state is worked out on every frame, but updateStateAndColor may refuse
                    // to return it to tracked.
                    int state = getStateForCode(trackedBarcode, rejectedCodes);
                    movement.startMovement(trackedBarcode.getPredictedLocation(), state,
                            trackedBarcode.shouldAnimateFromPreviousToNextState());
                }
            }
        });
    }

    /**
     * Rejection takes precedence over recognition. A code that is recognized and also in the
     * rejected set yields 3, a recognized code not in the set yields 2, and anything else yields
     * 1.
     */
    protected int getStateForCode(TrackedBarcode code, Set<Long> rejectedCodes) {
        if (rejectedCodes.contains(code.getId())) {
            return 3;
        } else if (code.isRecognized()) {
            return 2;
        }
        return 1;
    }

    /**
     * Clearing on deactivation stops stale outlines from reappearing when the coordinator is
     * reactivated. The next frames then rebuild the map from scratch.
     */
    @Override
    public synchronized void setActive(boolean active) {
        super.setActive(active);
        if (!active) {
            mTrackedMovements.clear();
        }
    }

    /**
     * Nothing is drawn while inactive, even if movements remain in the map.
     */
    @Override
    protected void internalDraw(Canvas canvas) {
        if (isActive()) {
            // The order here is important: recognized indicators are drawn on top.
            drawState(canvas, 1);
            // Each pass paints over the previous ones, so a rejected outline covers an overlapping
            // tracked one, and recognized outlines cover both.
            drawState(canvas, 3);
            drawState(canvas, 2);
        }
    }

    /**
     * Merges rather than replaces, so any state missing from the argument keeps its current
     * colour. New colours take effect on each movement's next state update, that is, on the next
     * processed frame.
     */
    public void setColors(Map<Integer, Integer> colors) {
        mColors.putAll(colors);
    }

    /**
     * Walks the whole map once per state, so each draw makes three passes and each outline is
     * drawn in exactly one of them.
     */
    protected void drawState(Canvas canvas, int state) {
        for (Long id : mTrackedMovements.keySet()) {
            LocationMovement movement = mTrackedMovements.get(id);
            if (movement.state == state) {
                movement.getBarcodeIndicator().draw(canvas);
            }
        }
    }

    /**
     * Holds the indicator for one tracked id, its effective state, and eight spring animations,
     * one per corner coordinate. The springs are created lazily the first time the outline
     * animates.
     */
    protected class LocationMovement {

        private final TrackedBarcodeIndicator mBarcodeIndicator;

        /**
         * Starts as tracked; updateStateAndColor only lets it leave that value, never return to
         * it.
         */
        private int state = 1;

        /**
         * The eight animations stay null until prepareAnimation first runs, and animate relies on
         * them being non-null.
         */
        private SpringAnimation mAnimationTopLeftX = null;
        private SpringAnimation mAnimationTopLeftY = null;
        private SpringAnimation mAnimationTopRightX = null;
        private SpringAnimation mAnimationTopRightY = null;
        private SpringAnimation mAnimationBottomLeftX = null;
        private SpringAnimation mAnimationBottomLeftY = null;
        private SpringAnimation mAnimationBottomRightX = null;
        private SpringAnimation mAnimationBottomRightY = null;

        public LocationMovement(Quadrilateral startLocation) {
            mBarcodeIndicator = new TrackedBarcodeIndicator(mContext);
            mBarcodeIndicator.setLocation(startLocation);
        }

        /**
         * Updates state and colour like startMovement, but always places the outline directly at
         * the target without springs.
         */
        public synchronized void jump(Quadrilateral targetLocation, int state) {
            updateStateAndColor(state);
            mBarcodeIndicator.setLocation(targetLocation);
        }

        /**
         * The colour and state change immediately. Only the position is either sprung toward the
         * target or set directly, depending on the barcode's flag and the coordinator-wide switch.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public synchronized void startMovement(Quadrilateral targetLocation, int state,
                                               boolean shouldAnimate) {
            updateStateAndColor(state);
            if (shouldAnimate && !mTrackingAnimationDisabled) {
                prepareAnimation();
                animate(targetLocation);
            } else {
                mBarcodeIndicator.setLocation(targetLocation);
            }
        }

        /**
         * Examples: from 1, an incoming 2 becomes 2. From 2, an incoming 1 stays 2. From 2, an
         * incoming 3 becomes 3, and from 3, an incoming 2 becomes 2.
         */
        private void updateStateAndColor(int state) {
            // Once the state has left TRACKED (1), never fall back to it.
            if (this.state == 1 || state != 1) {
                // Only here does the effective state change, and drawState reads this field to
                // decide which pass paints the outline.
                this.state = state;
            }
            // Keys 1 to 3 are always present, because setColors only merges.
            mBarcodeIndicator.setColor(mColors.get(this.state));
            // The indicator receives the effective state, not the incoming one, so its colour and
            // state stay consistent with each other.
            mBarcodeIndicator.setState(this.state);
        }

        public TrackedBarcodeIndicator getBarcodeIndicator() {
            return mBarcodeIndicator;
        }

        /**
         * Each spring is built at most once per movement and then reused. Later calls to animate
         * therefore retarget the same instances rather than starting new ones from scratch.
         */
        private void prepareAnimation() {
            if (mAnimationTopLeftX == null) {
                mAnimationTopLeftX =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.top_left.x;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                // The spring's float value is written into the indicator's
                                // existing Quadrilateral, truncated toward zero (12.8 becomes 12).
                                // The corner's other coordinate is kept, and the same object is
                                // passed back to setLocation.
                                Quadrilateral loc = object.location;
                                loc.top_left.set((int) value, object.location.top_left.y);
                                object.setLocation(loc);
                            }
                        }
                        );
                // The spring starts from the outline's current coordinate, so the first animation
                // begins where the indicator is drawn instead of at zero.
                mAnimationTopLeftX.setStartValue(mBarcodeIndicator.location.top_left.x);
            }
            if (mAnimationTopLeftY == null) {
                mAnimationTopLeftY =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.top_left.y;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                // Same pattern as the x setter, but only y changes, so the x and y
                                // springs of one corner can run independently.
                                Quadrilateral loc = object.location;
                                loc.top_left.set(object.location.top_left.x, (int) value);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationTopLeftY.setStartValue(mBarcodeIndicator.location.top_left.y);
            }

            if (mAnimationTopRightX == null) {
                mAnimationTopRightX =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.top_right.x;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                // Top-right x is written in place, truncated to int, with
                                // top-right y left unchanged.
                                Quadrilateral loc = object.location;
                                loc.top_right.set((int) value, object.location.top_right.y);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationTopRightX.setStartValue(mBarcodeIndicator.location.top_right.x);
            }
            if (mAnimationTopRightY == null) {
                mAnimationTopRightY =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.top_right.y;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                Quadrilateral loc = object.location;
                                loc.top_right.set(object.location.top_right.x, (int) value);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationTopRightY.setStartValue(mBarcodeIndicator.location.top_right.y);
            }

            if (mAnimationBottomLeftX == null) {
                mAnimationBottomLeftX =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.bottom_left.x;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                // Bottom-left x is written in place, truncated to int, with
                                // bottom-left y left unchanged.
                                Quadrilateral loc = object.location;
                                loc.bottom_left.set((int) value, object.location.bottom_left.y);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationBottomLeftX.setStartValue(mBarcodeIndicator.location.bottom_left.x);
            }
            if (mAnimationBottomLeftY == null) {
                mAnimationBottomLeftY =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.bottom_left.y;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                Quadrilateral loc = object.location;
                                loc.bottom_left.set(object.location.bottom_left.x, (int) value);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationBottomLeftY.setStartValue(mBarcodeIndicator.location.bottom_left.y);
            }

            if (mAnimationBottomRightX == null) {
                mAnimationBottomRightX =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.bottom_right.x;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                // Bottom-right x is written in place, truncated to int, with
                                // bottom-right y left unchanged.
                                Quadrilateral loc = object.location;
                                loc.bottom_right.set((int) value, object.location.bottom_right.y);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationBottomRightX.setStartValue(mBarcodeIndicator.location.bottom_right.x);
            }
            if (mAnimationBottomRightY == null) {
                mAnimationBottomRightY =
                        new SpringAnimation(mBarcodeIndicator, new FloatPropertyCompat<TrackedBarcodeIndicator>(
                                "location") {
                            @Override
                            public float getValue(TrackedBarcodeIndicator object) {
                                return object.location.bottom_right.y;
                            }

                            @Override
                            public void setValue(TrackedBarcodeIndicator object, float value) {
                                Quadrilateral loc = object.location;
                                loc.bottom_right.set(object.location.bottom_right.x, (int) value);
                                object.setLocation(loc);
                            }
                        }
                        );
                mAnimationBottomRightY.setStartValue(mBarcodeIndicator.location.bottom_right.y);
            }
        }

        /**
         * Must follow prepareAnimation, which creates the eight springs used here. Each corner
         * coordinate of the target quadrilateral becomes the final position of its matching
         * spring.
         */
        private void animate(Quadrilateral targetLocation) {
            mAnimationTopLeftX.animateToFinalPosition(targetLocation.top_left.x);
            mAnimationTopLeftY.animateToFinalPosition(targetLocation.top_left.y);
            mAnimationTopRightX.animateToFinalPosition(targetLocation.top_right.x);
            mAnimationTopRightY.animateToFinalPosition(targetLocation.top_right.y);
            mAnimationBottomLeftX.animateToFinalPosition(targetLocation.bottom_left.x);
            mAnimationBottomLeftY.animateToFinalPosition(targetLocation.bottom_left.y);
            mAnimationBottomRightX.animateToFinalPosition(targetLocation.bottom_right.x);
            mAnimationBottomRightY.animateToFinalPosition(targetLocation.bottom_right.y);
        }
    }
}
