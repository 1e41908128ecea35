/*
 * Keeps the app key and an optional external id in static fields shared by the whole process; the
 * last call wins.
 */
package com.belritra.barcodepicker;

/**
 * Holds the app key that the app sets before it creates a picker.
 */
public final class BelritraLicense {
    private static String sAppKey = null;
    private static String sExternalId = null;

    private BelritraLicense() {}

    public static void setAppKey(String appKey) {
        // Clears any external id set earlier.
        setAppKey(appKey, null);
    }

    public static void setAppKey(String appKey, String externalId) {
        sAppKey = appKey;
        sExternalId = externalId;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    public static String getExternalId() {
        return sExternalId;
    }
}
