/*
 * Holds the int format given at construction and returns it from getFormat.
 */
package com.belritra.parser;

/**
 * Parses the data of codes in one format.
 */
public class Parser {
    private final int mFormat;

    public Parser(int format) {
        mFormat = format;
    }

    public int getFormat() {
        return mFormat;
    }
}
