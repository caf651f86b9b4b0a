package com.fr.json;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: the BI platform's JSONArray, with only the members the plug-in calls.
 */
public class JSONArray implements JSON {
    private final List<Object> values;

    public JSONArray() {
        this.values = new ArrayList<>();
    }

    /**
     * Parses the text of a JSON array; empty text gives an empty array.
     */
    public JSONArray(String text) {
        this.values = text == null || text.trim().isEmpty() ? new ArrayList<>()
                : new ArrayList<>(com.alibaba.fastjson2.JSON.parseArray(text));
    }

    public JSONArray put(Object value) {
        values.add(value);
        return this;
    }

    public Object opt(int index) {
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    public int length() {
        return values.size();
    }

    @Override
    public String toString() {
        return com.alibaba.fastjson2.JSON.toJSONString(values);
    }
    /**
     * The values as a list that can not be changed.
     */
    public List<Object> toUnmodifiableList() {
        return Collections.unmodifiableList(values);
    }
}
