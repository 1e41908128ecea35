/*
 * Holds the settings for text recognition: one rectangle for portrait and one for landscape, plus
 * an optional regular expression. The no-argument constructor sets the defaults. The other
 * constructors start from those defaults and override only what they are given.
 */
package com.belritra.barcodepicker.ocr;

import android.graphics.RectF;

import com.belritra.base.util.JSONHelpers;
import com.belritra.base.util.JSONParseException;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class TextRecognitionSettings {
    public RectF areaPortrait;
    public RectF areaLandscape;

    public Pattern regex;

    public TextRecognitionSettings() {
        // Both defaults span 0 to 1 horizontally; portrait covers 0.4 to 0.6 (height 0.2),
        // landscape 0.375 to 0.625 (height 0.25).
        areaPortrait = new RectF(0, 0.4f, 1, 0.6f);
        areaLandscape = new RectF(0, 0.375f, 1, 0.625f);
        regex = null;
    }

    public TextRecognitionSettings(Pattern regex) {
        this();
        this.regex = regex;
    }

    public TextRecognitionSettings(JSONObject dict) throws JSONParseException {
        this();

        // When getRect returns null, the default rectangle from this() is kept.
        RectF rect = JSONHelpers.getRect(dict, "areaLandscape", false);
        if (rect != null) {
            areaLandscape = rect;
        }

        rect = JSONHelpers.getRect(dict, "areaPortrait", false);
        if (rect != null) {
            areaPortrait = rect;
        }

        if (dict.has("regex")) {
            try {
                // A non-string value makes getString throw, which is rethrown as
                // JSONParseException; a malformed pattern makes Pattern.compile throw an unchecked
                // PatternSyntaxException, which passes through unconverted.
                regex = Pattern.compile(dict.getString("regex"));
            } catch (JSONException e) {
                throw new JSONParseException("regex must be a string");
            }
        }
    }

    @Override
    public TextRecognitionSettings clone() {
        TextRecognitionSettings result = new TextRecognitionSettings();
        // set copies the coordinates into the fresh RectF objects, so changing the clone's areas
        // leaves this object untouched; the Pattern object itself is shared.
        result.areaLandscape.set(areaLandscape);
        result.areaPortrait.set(areaPortrait);
        result.regex = regex;
        return result;
    }
}
