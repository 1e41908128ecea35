/*
 * Callback with an error message when processing a frame fails.
 */
package com.belritra.barcodepicker;

/**
 * Told when processing fails, for instance because the licence could not be validated.
 */
public interface LicenseValidationListener {
    void failedToValidateLicense(String errorMessage);
}
