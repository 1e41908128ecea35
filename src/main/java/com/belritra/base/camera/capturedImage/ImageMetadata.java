/*
 * A mutable holder for one captured frame's metadata, filled through setters and read back through
 * getters, with no checks and no links between fields. Most values are boxed types that start as
 * null, so null means no value was recorded. Focus state and the autofocus flag instead start at
 * INACTIVE and false.
 */
package com.belritra.base.camera.capturedImage;

@SuppressWarnings("unused")
public class ImageMetadata {

    public enum FocusState {
        INACTIVE, ACTIVE_SCAN, FOCUSED_LOCKED, NOT_FOCUSED_LOCKED, FOCUS_DISTANCE_APPLIED, MISSING_CAMERA_SUPPORT
    }

    /**
     * Boxed so that null can mean "not set". A caller that unboxes a getter's result without a
     * null check gets a NullPointerException.
     */
    Long mTimestamp = null;
    Boolean mIsTorchEnabled = null;
    Float mFrameFNumber = null;
    Float mFocusDistance = null;

    // Unit of the focus distance
    String mFocusDistanceUnit = null;

    Integer mFrameIso = null;
    Integer mBufferToNaturalOrientation = null;

    Float mZoom = null;

    Double mFrameExposureTime = null;
    Double mRollingShutterSkew = null;

    /**
     * Defaults to INACTIVE rather than null, so getFocusState returns a value before any set. A
     * later setFocusState(null) would still store null.
     */
    FocusState mFocusState = FocusState.INACTIVE;
    boolean mAutofocusTriggered = false;

    public void setTimestamp(Long timestamp) {
        mTimestamp = timestamp;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public void setFocusState(FocusState state) {
        mFocusState = state;
    }

    public FocusState getFocusState() {
        return mFocusState;
    }

    public void setIsFocusTriggered(boolean focusTriggered) {
        mAutofocusTriggered = focusTriggered;
    }

    /**
     * Reads the field written by setIsFocusTriggered; the two methods use different names for the
     * same flag.
     */
    public boolean isAutoFocusTriggered() {
        return mAutofocusTriggered;
    }

    public void setFrameFNumber(Float frameFNumber) {
        mFrameFNumber = frameFNumber;
    }

    public Float getFrameFNumber() {
        return mFrameFNumber;
    }

    public void setFocusDistance(Float focusDistance) {
        mFocusDistance = focusDistance;
    }

    public Float getFocusDistance() {
        return mFocusDistance;
    }

    public void setFocusDistanceUnit(String focusDistanceUnit) {
        mFocusDistanceUnit = focusDistanceUnit;
    }

    public String getFocusDistanceUnit() {
        return mFocusDistanceUnit;
    }

    public void setFrameIso(Integer frameIso) {
        mFrameIso = frameIso;
    }

    public Integer getFrameIso() {
        return mFrameIso;
    }

    public void setFrameExposureTime(Double frameExposureTime) {
        mFrameExposureTime = frameExposureTime;
    }

    public Double getFrameExposureTime() {
        return mFrameExposureTime;
    }

    public void setRollingShutterSkew(Double rollingShutterSkew) {
        mRollingShutterSkew = rollingShutterSkew;
    }

    public Double getRollingShutterSkew() {
        return mRollingShutterSkew;
    }

    public void setTorchEnabled(Boolean isTorchEnabled) {
        mIsTorchEnabled = isTorchEnabled;
    }

    /**
     * Returns a boxed Boolean that stays null until setTorchEnabled is called, so using it
     * directly in a condition can throw a NullPointerException.
     */
    public Boolean isTorchEnabled() {
        return mIsTorchEnabled;
    }

    public void setZoom(Float zoom) {
        mZoom = zoom;
    }

    public Float getZoom() {
        return mZoom;
    }

    /**
     * The value is stored as given, with no range or unit check.
     */
    public void setBufferToNaturalOrientation(Integer bufferOrientation) {
        mBufferToNaturalOrientation = bufferOrientation;
    }

    public Integer getBufferToNaturalOrientation() {
        return mBufferToNaturalOrientation;
    }
}
