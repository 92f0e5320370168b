package com.altavik.dd_print.ddprint.net.Json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Turns a server reply into HashMaps (objects), ArrayLists (arrays) and Strings (scalars).
 */
public class JSON {

    public JSON() {
    }

    /** The envelope's top-level keys; an empty map when the body is not a JSON object. */
    public HashMap<String, Object> flagTree(String body) {
        try {
            return map(new JSONObject(body));
        } catch (JSONException e) {
            e.printStackTrace();
            return new HashMap<String, Object>();
        }
    }

    /** The rows of "data": one per array entry, the object itself, or none. The label is only a tag. */
    public List<HashMap<String, Object>> dataTree(Object data, String label) {
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        if (data instanceof HashMap) {
            rows.add((HashMap<String, Object>) data);
        } else if (data instanceof List) {
            for (Object row : (List) data) {
                // Scalar entries and nested arrays are dropped; only objects become rows.
                if (row instanceof HashMap) rows.add((HashMap<String, Object>) row);
            }
        }
        return rows;
    }

    /**
     * Copies recursively, so nested objects become HashMaps and arrays become ArrayLists at every
     * depth.
     */
    private HashMap<String, Object> map(JSONObject object) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, value(object.opt(key)));
        }
        return map;
    }

    private Object value(Object value) {
        if (value instanceof JSONObject) return map((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) list.add(value(array.opt(i)));
            return list;
        }
        // Numbers and booleans become strings, e.g. 200 -> "200" and true -> "true", so callers
        // compare codes as text. JSON null becomes Java null.
        return value == null || value == JSONObject.NULL ? null : String.valueOf(value);
    }
}
