/*
 * Steps a value towards a target on each display frame, calling the property's setter every time.
 * animateToFinalPosition starts the callbacks, or only retargets them while running, and step
 * reposts itself until the value rests. Because callbacks are posted through the Choreographer of
 * the calling thread, all calls must come from that one thread.
 */
package com.belritra.barcodepicker.internal.gui.indicator.animation;

import android.view.Choreographer;

/**
 * Moves a property towards its final position like a critically damped spring, stepped on each
 * display frame until it rests there. Runs on the thread that starts it, which needs a looper.
 */
public class SpringAnimation {
    private static final float STIFFNESS = 1500f;
    /**
     * Twice the square root of the stiffness gives critical damping for a unit mass: about 77.5
     * for a stiffness of 1500, so the value settles without overshooting.
     */
    private static final float DAMPING = 2f * (float) Math.sqrt(STIFFNESS);
    /** Longest integration step, in seconds, that keeps the spring stable. */
    private static final float MAX_STEP = 0.004f;
    /**
     * The rest tests use the property's own units: within 0.5 of the target and slower than 1 unit
     * per second.
     */
    private static final float REST_DISTANCE = 0.5f;
    private static final float REST_VELOCITY = 1f;

    private final Object mObject;
    @SuppressWarnings("rawtypes")
    private final FloatPropertyCompat mProperty;
    /**
     * Read once, on the next start, and then cleared; without it the start is the property's
     * current value.
     */
    private Float mStartValue = null;
    private float mValue;
    private float mVelocity = 0f;
    private float mFinalPosition;
    private long mLastFrameNanos = 0;
    private boolean mRunning = false;

    private final Choreographer.FrameCallback mFrameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            step(frameTimeNanos);
        }
    };

    public <K> SpringAnimation(K object, FloatPropertyCompat<K> property) {
        mObject = object;
        mProperty = property;
    }

    public void setStartValue(float startValue) {
        mStartValue = startValue;
    }

    /**
     * Starts the spring towards the position, or retargets it, keeping its current speed.
     */
    @SuppressWarnings("unchecked")
    public void animateToFinalPosition(float finalPosition) {
        mFinalPosition = finalPosition;
        // While running, only the target changes, so the current value and velocity carry over to
        // the new target.
        if (!mRunning) {
            mValue = mStartValue != null ? mStartValue : mProperty.getValue(mObject);
            mStartValue = null;
            mRunning = true;
            // Zero marks the first frame of a run, which step treats as a fixed 16 ms.
            mLastFrameNanos = 0;
            Choreographer.getInstance().postFrameCallback(mFrameCallback);
        }
    }

    @SuppressWarnings("unchecked")
    private void step(long frameTimeNanos) {
        // A 16 ms frame is integrated in four 4 ms steps. A long frame, such as 100 ms, becomes 25
        // steps, which keeps each step stable.
        float elapsed = mLastFrameNanos == 0 ? 0.016f : (frameTimeNanos - mLastFrameNanos) / 1e9f;
        mLastFrameNanos = frameTimeNanos;
        while (elapsed > 0) {
            float dt = Math.min(elapsed, MAX_STEP);
            float acceleration = -STIFFNESS * (mValue - mFinalPosition) - DAMPING * mVelocity;
            mVelocity += acceleration * dt;
            mValue += mVelocity * dt;
            elapsed -= dt;
        }
        // Snaps onto the target once the value is both close and slow, and stops reposting.
        if (Math.abs(mValue - mFinalPosition) < REST_DISTANCE && Math.abs(mVelocity) < REST_VELOCITY) {
            mValue = mFinalPosition;
            mVelocity = 0;
            mRunning = false;
        } else {
            Choreographer.getInstance().postFrameCallback(mFrameCallback);
        }
        // Also runs on the final frame, so the property ends exactly on the target.
        mProperty.setValue(mObject, mValue);
    }
}
