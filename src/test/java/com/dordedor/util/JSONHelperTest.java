/*
 * Pins down JSONHelper's defaults: a null object, a missing name or a JSON null all give null
 * String, false, 0, null Integer and 0.0, while present values come back as stored.
 */
package com.dordedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

public class JSONHelperTest {
    @Test
    public void missingAndNullValuesGiveDefaultsAndGetIntegerTellsZeroFromMissing() throws Exception {
        JSONObject obj = new JSONObject("{\"n\": null, \"zero\": 0, \"s\": \"x\", \"b\": true, \"d\": 1.5}");
        // Arrays.asList accepts the null element, so each getter is also tried on a null object.
        for (JSONObject o : Arrays.asList(null, obj)) {
            for (String name : Arrays.asList("n", "missing")) {
                assertNull(JSONHelper.getString(o, name));
                assertFalse(JSONHelper.getBoolean(o, name));
                assertEquals(0, JSONHelper.getInt(o, name));
                assertNull(JSONHelper.getInteger(o, name));
                assertEquals(0.0, JSONHelper.getDouble(o, name), 0.0);
            }
        }
        assertEquals("x", JSONHelper.getString(obj, "s"));
        assertEquals(true, JSONHelper.getBoolean(obj, "b"));
        assertEquals(1.5, JSONHelper.getDouble(obj, "d"), 0.0);
        // getInteger returns 0 for a stored zero but null for a missing name, unlike getInt.
        assertEquals(Integer.valueOf(0), JSONHelper.getInteger(obj, "zero"));

        assertNull(JSONHelper.getStrings(null));
        // Non-string elements are turned into text: the number 1 becomes "1".
        assertEquals(Arrays.asList("a", "1"), JSONHelper.getStrings(new JSONArray("[\"a\", 1]")));
    }
}
