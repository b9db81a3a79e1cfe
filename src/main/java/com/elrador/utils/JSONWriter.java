/*
 * Turns a value into JSON text by its runtime type: maps and collections go through org.json's
 * object and array builders, while null, strings and numbers get their own JSON forms, and
 * anything else becomes its toString() output.
 */
package com.elrador.utils;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes maps, lists, strings, numbers and booleans as JSON text (through Android's org.json).
 */
public class JSONWriter {
    @SuppressWarnings("rawtypes")
    public String write(Object value) {
        if (value instanceof Map)
            return new JSONObject((Map) value).toString();
        if (value instanceof Collection)
            return new JSONArray((Collection) value).toString();
        if (value == null)
            return "null";
        if (value instanceof String)
            return JSONObject.quote((String) value);
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (JSONException e) {
                // The checked JSONException is rethrown unchecked, just as JSONReader reports bad
                // text.
                throw new IllegalArgumentException(e);
            }
        }
        return value.toString();
    }
}
