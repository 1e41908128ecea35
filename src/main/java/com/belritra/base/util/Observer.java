/*
 * One-method listener that receives the previous and the new value of whatever it watches.
 */
package com.belritra.base.util;

/**
 * Told when an observed value changes.
 */
public interface Observer<T> {
    void onChange(T oldValue, T newValue);
}
