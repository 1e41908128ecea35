/*
 * Reads a rectangle from an org.json object and turns lookup failures into the checked
 * JSONParseException.
 */
package com.belritra.base.util;

import android.graphics.RectF;

import org.json.JSONException;
import org.json.JSONObject;

public final class JSONHelpers {
    private JSONHelpers() {}

    /**
     * Reads a rectangle given as an object {"x", "y", "width", "height"}.
     *
     * @return the rectangle, or null when the key is absent and not required
     * @throws JSONParseException when a required key is absent or the value is not such an object
     */
    public static RectF getRect(JSONObject json, String key, boolean required) throws JSONParseException {
        // has also returns true for a key set to JSON null; such a value then fails in
        // getJSONObject below.
        if (!json.has(key)) {
            if (required) {
                throw new JSONParseException(key + " is required");
            }
            return null;
        }
        try {
            JSONObject rect = json.getJSONObject(key);
            float x = (float) rect.getDouble("x");
            float y = (float) rect.getDouble("y");
            // Width and height become the right and bottom edges: x 10, y 20, width 30 and height
            // 40 give RectF(10, 20, 40, 60).
            return new RectF(x, y, x + (float) rect.getDouble("width"), y + (float) rect.getDouble("height"));
        } catch (JSONException e) {
            // A missing field or a value that is not an object ends here, with a message that
            // names the key.
            throw new JSONParseException(key + " must be an object with x, y, width and height");
        }
    }
}
