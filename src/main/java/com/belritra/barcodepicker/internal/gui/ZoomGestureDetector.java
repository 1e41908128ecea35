/*
 * Feeds touch events to a scale detector and turns each scale step into a zoom level from 0 to 1,
 * which it sends to the engine. The level is kept here between gestures, so each pinch continues
 * from where the last one ended.
 */
package com.belritra.barcodepicker.internal.gui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.belritra.barcodepicker.internal.EngineThread;

/**
 * Turns a pinch into the camera's zoom: spreading the fingers to twice their distance zooms in by
 * the whole zoom range.
 */
public class ZoomGestureDetector {
    private final ScaleGestureDetector mDetector;
    private boolean mEnabled = true;
    /**
     * Starts at 0, the widest view, and is never read back from the engine.
     */
    private float mZoomLevel = 0f;

    public ZoomGestureDetector(Context context, final EngineThread engine) {
        mDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Adds the step's growth to the level and clamps it. From 0.3, a step with factor
                // 1.2 gives 0.5; a step with factor 0.8 from 0.1 gives -0.1, which is clamped to
                // 0.
                mZoomLevel = Math.max(0f, Math.min(1f, mZoomLevel + detector.getScaleFactor() - 1f));
                engine.setZoomAsync(mZoomLevel);
                return true;
            }
        });
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void onTouchEvent(MotionEvent event) {
        // While disabled, events never reach the detector, so no gesture state builds up.
        if (mEnabled) {
            mDetector.onTouchEvent(event);
        }
    }
}
