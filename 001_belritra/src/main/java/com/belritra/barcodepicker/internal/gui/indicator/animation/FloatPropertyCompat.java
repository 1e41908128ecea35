package com.belritra.barcodepicker.internal.gui.indicator.animation;

/**
 * A float property of objects of type T, read and written by an animation.
 */
public abstract class FloatPropertyCompat<T> {
    private final String mPropertyName;

    public FloatPropertyCompat(String name) {
        mPropertyName = name;
    }

    public abstract float getValue(T object);

    public abstract void setValue(T object, float value);
}
