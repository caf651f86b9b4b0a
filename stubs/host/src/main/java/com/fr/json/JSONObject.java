package com.fr.json;

/**
 * Host stand-in: the BI platform's JSONObject, with only the members the plug-in calls.
 */
public class JSONObject implements JSON {

    /**
     * The entries, kept by fastjson2; a nested object read back is wrapped again on access.
     */
    private final com.alibaba.fastjson2.JSONObject map;

    public JSONObject() {
        this.map = new com.alibaba.fastjson2.JSONObject();
    }

    /**
     * Parses the text as a JSON object.
     */
    public JSONObject(String text) {
        com.alibaba.fastjson2.JSONObject parsed = com.alibaba.fastjson2.JSON.parseObject(text);
        this.map = parsed == null ? new com.alibaba.fastjson2.JSONObject() : parsed;
    }

    private JSONObject(com.alibaba.fastjson2.JSONObject map) {
        this.map = map;
    }

    public JSONObject put(String key, Object value) {
        map.put(key, value instanceof JSONObject ? ((JSONObject) value).map : value);
        return this;
    }

    /**
     * The value under the key, or null when absent; a nested object comes back as a JSONObject,
     * a nested array as a JSONArray.
     */
    public Object opt(String key) {
        Object value = map.get(key);
        if (value instanceof com.alibaba.fastjson2.JSONArray) {
            return new JSONArray(((com.alibaba.fastjson2.JSONArray) value).toJSONString());
        }
        return value instanceof com.alibaba.fastjson2.JSONObject ? new JSONObject((com.alibaba.fastjson2.JSONObject) value) : value;
    }

    public Object get(String key) {
        return opt(key);
    }

    public String getString(String key) {
        return map.getString(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object value = map.get(key);
        return value == null ? defaultValue : (value instanceof String ? (String) value : com.alibaba.fastjson2.JSON.toJSONString(value));
    }

    /**
     * The nested object under the key, or null when the value is absent or not an object.
     */
    public JSONObject optJSONObject(String key) {
        Object value = map.get(key);
        return value instanceof com.alibaba.fastjson2.JSONObject ? new JSONObject((com.alibaba.fastjson2.JSONObject) value) : null;
    }

    @Override
    public String toString() {
        return map.toJSONString();
    }
}
