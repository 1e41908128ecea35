/*
 * Draws a highlight for every code found in the latest frame, instead of the single indicator the
 * base overlay shows. After each completed frame, frameCompleted posts work to the view's thread
 * that rebuilds mIndicators from the session's newly localized and newly recognized codes and then
 * invalidates the view. onDraw then paints that list through the landscape-to-view transform.
 * updateIndicator keeps the inherited mCodeIndicator hidden so only these per-code indicators
 * appear.
 */
package com.belritra.barcodepicker.internal.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.EngineThread;
import com.belritra.barcodepicker.internal.ScanSessionImpl;
import com.belritra.barcodepicker.internal.gui.indicator.BarcodeIndicator;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.recognition.Barcode;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public final class ScanOverlayAlwaysHighlighting extends ScanOverlayImpl {
    private final Context mContext;
    /**
     * Holds the indicators of the most recent frame only; the initial capacity of 10 is just a
     * starting size and the list grows as needed.
     */
    private List<BarcodeIndicator> mIndicators;
    private Handler mHandler;

    public ScanOverlayAlwaysHighlighting(Context context, EngineThread engine, DeviceProfile deviceProfile,
                                         boolean isLegacy, ScanSettings settings) {
        super(context, engine, deviceProfile, isLegacy, settings);
        mContext = context;
        mHandler = new Handler();
        mIndicators = new ArrayList<>(10);
    }

    @Override
    public void frameCompleted(final ScanSessionImpl session) {
        super.frameCompleted(session);

        // The Handler was made in the constructor, so this runs on the thread that built the view,
        // the same one that runs onDraw; mIndicators is only touched there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropping the previous frame's indicators means a code stays highlighted only
                // while later frames keep reporting it.
                mIndicators.clear();

                for (Barcode bc : session.getNewlyLocalizedCodes()) {
                    BarcodeIndicator indicator = new BarcodeIndicator(mContext);
                    indicator.setLocation(bc.getLocation());
                    // Opaque green when recognized, opaque red otherwise.
                    indicator.setColor(bc.isRecognized() ? Color.GREEN : Color.RED);
                    mIndicators.add(indicator);
                }

                // Recognized codes are appended after localized ones, so onDraw paints them later
                // and they land on top where boxes overlap.
                for (Barcode bc : session.getNewlyRecognizedCodes()) {
                    BarcodeIndicator indicator = new BarcodeIndicator(mContext);
                    indicator.setLocation(bc.getLocation());
                    indicator.setColor(bc.isRecognized() ? Color.GREEN : Color.RED);
                    mIndicators.add(indicator);
                }

                // Requests a redraw so onDraw paints the rebuilt list.
                invalidate();
            }
        });
    }

    @Override
    protected void updateIndicator(FrameCompletedContainer frameCompletedContainer) {
        // Hides the base class's single indicator on every update, leaving the per-code list as
        // the only highlight.
        mCodeIndicator.setVisible(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The indicator locations are drawn in landscape coordinates through this transform; save
        // and restore keep it from affecting anything drawn after this method.
        canvas.save();
        canvas.concat(mLandscapeToViewTransform);
        for (BarcodeIndicator indicator : mIndicators) {
            indicator.draw(canvas);
        }
        canvas.restore();
    }
}
