/*
 * Checked exception that carries only a message about a missing or malformed JSON value.
 */
package com.belritra.base.util;

/**
 * Thrown when a JSON value is missing or has the wrong form.
 */
public class JSONParseException extends Exception {
    public JSONParseException(String message) {
        super(message);
    }
}
