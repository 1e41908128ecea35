/*
 * Checked exception that keeps the integer status from frame processing next to its message, so
 * callers can branch on the status.
 */
package com.belritra.recognition;

/**
 * Thrown when processing a frame reports a status other than success.
 */
public class ContextStatusException extends Exception {
    private final int mStatus;

    public ContextStatusException(int status, String message) {
        super(message);
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
