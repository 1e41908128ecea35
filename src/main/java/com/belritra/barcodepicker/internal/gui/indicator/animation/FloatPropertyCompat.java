/*
 * Lets an animation read and write a float on any object. The name is accepted but not stored.
 */
package com.belritra.barcodepicker.internal.gui.indicator.animation;

/**
 * A float property of objects of type T, read and written by an animation.
 */
public abstract class FloatPropertyCompat<T> {
    /**
     * @param name the property's name, for reading the code that animates it
     */
    public FloatPropertyCompat(String name) {
    }

    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}
