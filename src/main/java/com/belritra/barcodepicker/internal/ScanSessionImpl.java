/*
 * Holds the results of the latest frame and lets listeners veto codes before the engine reads back
 * what survived. The engine calls update once per frame, listeners read and reject through the
 * public methods, and the engine then collects the non-rejected codes and rejected track ids.
 * Every method that touches state is synchronized, because these calls can come from different
 * threads.
 */
package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ocr.RecognizedText;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.TrackedBarcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The engine's session: updated after each frame, read by the listeners of that frame.
 */
public class ScanSessionImpl implements ScanSession {
    /**
     * Empty until the first update, so a listener called before any frame sees no codes rather
     * than null.
     */
    private List<Barcode> mNewlyRecognizedCodes = Collections.emptyList();
    private List<Barcode> mNewlyLocalizedCodes = Collections.emptyList();
    private Map<Long, TrackedBarcode> mTrackedCodes = Collections.emptyMap();
    /**
     * Rejections of plain codes apply to one frame only and are cleared on every update and on
     * every read of the non-rejected codes.
     */
    private final Set<Barcode> mRejectedCodes = new HashSet<>();
    /**
     * Holds track ids, not codes, so a rejection follows a tracked code from frame to frame until
     * its id leaves the tracked map.
     */
    private final Set<Long> mRejectedTrackedCodes = new HashSet<>();
    private boolean mTrackingEnabled = false;
    private boolean mSawNewTrack = false;
    private int mSensorToScreenAngle = 0;
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;

    /**
     * Takes the results of a new frame. Rejections of tracked codes last while the code is tracked.
     */
    synchronized void update(List<Barcode> recognized, List<Barcode> localized,
            Map<Long, TrackedBarcode> tracked, boolean trackingEnabled, int sensorToScreenAngle,
            int previewWidth, int previewHeight) {
        // Compares against the previous frame's keys before they are replaced. Previous ids {1,2}
        // with new ids {2,3} gives true because 3 is new; new ids {2} or an empty map give false.
        mSawNewTrack = !mTrackedCodes.keySet().containsAll(tracked.keySet());
        mNewlyRecognizedCodes = recognized;
        mNewlyLocalizedCodes = localized;
        mTrackedCodes = tracked;
        mRejectedCodes.clear();
        // Drops rejections whose id is no longer tracked. With rejected {1,3} and tracked ids
        // {2,3}, only 3 remains rejected.
        mRejectedTrackedCodes.retainAll(tracked.keySet());
        mTrackingEnabled = trackingEnabled;
        mSensorToScreenAngle = sensorToScreenAngle;
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
    }

    @Override
    public synchronized List<Barcode> getNewlyRecognizedCodes() {
        // Returns a copy, so callers can change the list without touching the session.
        return new ArrayList<>(mNewlyRecognizedCodes);
    }

    @Override
    public synchronized List<Barcode> getNewlyLocalizedCodes() {
        return new ArrayList<>(mNewlyLocalizedCodes);
    }

    @Override
    public synchronized Map<Long, TrackedBarcode> getTrackedCodes() {
        // Unlike the list getters, this returns the stored map itself, not a copy.
        return mTrackedCodes;
    }

    @Override
    public synchronized void rejectCode(Barcode code) {
        mRejectedCodes.add(code);
    }

    @Override
    public synchronized void rejectTrackedCode(TrackedBarcode code) {
        mRejectedTrackedCodes.add(code.getId());
    }

    /**
     * The newly recognized codes that no listener rejected; the rejections are cleared.
     */
    public synchronized List<Barcode> getAllNonRejectedCodesAndClearRejectionStatus() {
        List<Barcode> codes = new ArrayList<>(mNewlyRecognizedCodes);
        // Removes every element equal to a rejected code, so equal duplicates in the recognized
        // list are all dropped.
        codes.removeAll(mRejectedCodes);
        mRejectedCodes.clear();
        return codes;
    }

    public synchronized Set<Long> getAllRejectedTrackedCodes() {
        return new HashSet<>(mRejectedTrackedCodes);
    }

    /**
     * True when the last frame tracked a code that the frame before did not.
     */
    public synchronized boolean didSeeNewTrack() {
        return mSawNewTrack;
    }

    public synchronized boolean isTrackingEnabled() {
        return mTrackingEnabled;
    }

    /**
     * Text recognition is disabled, so there is never recognized text.
     */
    public RecognizedText getNewlyRecognizedText() {
        return null;
    }

    public synchronized int getSensorToScreenAngle() {
        return mSensorToScreenAngle;
    }

    public synchronized int getPreviewWidth() {
        return mPreviewWidth;
    }

    public synchronized int getPreviewHeight() {
        return mPreviewHeight;
    }
}
