package com.elrador.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads JSON text into plain Java values: objects become Map<String,Object>, arrays List, whole
 * numbers Long, other numbers Double, booleans Boolean and null null (callers cast to these).
 * Bad text throws IllegalArgumentException.
 */
public class JSONReader {
    public Object read(String text) {
        try {
            return convert(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object convert(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                String key = it.next();
                map.put(key, convert(o.get(key)));
            }
            return map;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<Object>(a.length());
            for (int i = 0; i < a.length(); i++)
                list.add(convert(a.get(i)));
            return list;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte)
            return Long.valueOf(((Number) v).longValue());
        if (v == JSONObject.NULL)
            return null;
        return v;
    }
}
