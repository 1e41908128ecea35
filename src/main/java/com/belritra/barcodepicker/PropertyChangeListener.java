/*
 * Callback for engine property changes, given as a property number and a value.
 */
package com.belritra.barcodepicker;

/**
 * Told when a property of the engine changes; property 2 is the recognition mode (1 text, 2 codes).
 */
public interface PropertyChangeListener {
    void onPropertyChange(int property, int value);
}
