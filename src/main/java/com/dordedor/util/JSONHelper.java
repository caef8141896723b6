/*
 * Null-tolerant readers for org.json values: a null object, or a field that is missing or JSON
 * null, yields a fixed default instead of an exception, and a JSON array becomes a list of
 * strings.
 */
package com.dordedor.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONHelper {
    public static String getString(JSONObject obj, String name) {
        return (obj != null && !obj.isNull(name)) ? obj.optString(name) : null;
    }
    
    public static boolean getBoolean(JSONObject obj, String name) {
        return (obj != null && !obj.isNull(name)) ? obj.optBoolean(name) : false;
    }
    
    public static int getInt(JSONObject obj, String name) {
        return (obj != null && !obj.isNull(name)) ? obj.optInt(name) : 0;
    }
    
    /**
     * Unlike getInt, an absent or null field gives null here, so callers can tell it apart from a
     * stored 0.
     */
    public static Integer getInteger(JSONObject obj, String name) {
        return (obj != null && !obj.isNull(name)) ? obj.optInt(name) : null;
    }
    
    public static double getDouble(JSONObject obj, String name) {
        return (obj != null && !obj.isNull(name)) ? obj.optDouble(name) : 0.0;
    }
    
    /**
     * A null array gives null, while an empty array gives an empty list.
     */
    public static List<String> getStrings(JSONArray arr) {
        if (arr == null) {
            return null;
        }
        
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < arr.length(); ++i) {
            list.add(arr.optString(i, null));
        }
        return list;
    }
}
