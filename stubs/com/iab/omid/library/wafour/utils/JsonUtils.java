// Stand-in for Open Measurement's JsonUtils: deep equality of JSON objects.
package com.iab.omid.library.wafour.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class JsonUtils {
    /** True when both are null, or both hold the same keys with equal values (in any order). */
    public static boolean isEqual(JSONObject a, JSONObject b) {
        if (a == null || b == null) return a == b;
        if (a.length() != b.length()) return false;
        for (Iterator<String> keys = a.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!b.has(key) || !valueEqual(a.opt(key), b.opt(key))) return false;
        }
        return true;
    }

    private static boolean valueEqual(Object x, Object y) {
        if (x instanceof JSONObject && y instanceof JSONObject)
            return isEqual((JSONObject) x, (JSONObject) y);
        if (x instanceof JSONArray && y instanceof JSONArray) {
            JSONArray ax = (JSONArray) x, ay = (JSONArray) y;
            if (ax.length() != ay.length()) return false;
            for (int i = 0; i < ax.length(); i++) {
                if (!valueEqual(ax.opt(i), ay.opt(i))) return false;
            }
            return true;
        }
        return x.equals(y);
    }
}
