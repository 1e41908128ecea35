/*
 * Mutable scan settings whose clone gets its own property map and hot spot, so changes to a copy
 * don't reach the original.
 */
package com.belritra.barcodepicker;

import android.graphics.PointF;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of a scan: named properties, matrix scan and the scanning hot spot.
 */
public class ScanSettings implements Cloneable {
    private Map<String, Object> mProperties = new HashMap<>();
    private boolean mMatrixScanEnabled = false;
    private PointF mScanningHotSpot = new PointF(0.5f, 0.5f);

    /**
     * Returns the live map, so changes made through it change these settings.
     */
    public Map<String, Object> getProperties() {
        return mProperties;
    }

    /**
     * @return the property's value, or -1 when it is absent or not an Integer
     */
    public int getProperty(String key) {
        Object value = mProperties.get(key);
        // A stored String "5" gives -1, and so does a stored -1, so -1 cannot tell an absent key
        // from that value.
        return value instanceof Integer ? (Integer) value : -1;
    }

    public void setProperty(String key, Object value) {
        mProperties.put(key, value);
    }

    public boolean isMatrixScanEnabled() {
        return mMatrixScanEnabled;
    }

    public void setMatrixScanEnabled(boolean enabled) {
        mMatrixScanEnabled = enabled;
    }

    public PointF getScanningHotSpot() {
        return mScanningHotSpot;
    }

    public void setScanningHotSpot(float x, float y) {
        // A fresh PointF replaces the old one, so a PointF taken earlier from getScanningHotSpot
        // keeps its old values.
        mScanningHotSpot = new PointF(x, y);
    }

    @Override
    public ScanSettings clone() {
        try {
            ScanSettings copy = (ScanSettings) super.clone();
            // super.clone copies fields shallowly, so without these lines the copy would share the
            // map and the PointF. The map's values are still shared.
            copy.mProperties = new HashMap<>(mProperties);
            copy.mScanningHotSpot = new PointF(mScanningHotSpot.x, mScanningHotSpot.y);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
