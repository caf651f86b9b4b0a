package com.fr.json;

/**
 * Host stand-in: the BI platform's JSONFactory, with only the members the plug-in calls.
 */
public class JSONFactory {
    /**
     * Parses the text as a JSON object (a JSONObject) or a JSON array (a JSONArray).
     */
    public static Object createJSON(int type, String text) {
        if (type == JSON.ARRAY) {
            return new JSONArray(text);
        }
        return new JSONObject(text);
    }
}
