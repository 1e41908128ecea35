/*
 * Holds the int symbology given at construction and returns it from getSymbology.
 */
package com.belritra.generator;

/**
 * Generates codes of one symbology.
 */
public class BarcodeGenerator {
    private final int mSymbology;

    public BarcodeGenerator(int symbology) {
        mSymbology = symbology;
    }

    public int getSymbology() {
        return mSymbology;
    }
}
