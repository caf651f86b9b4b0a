package com.solberix.api.perform;

import com.solberix.perform.PerformConstants;

import java.util.EnumMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's PerformThreadSession, with only the members the plug-in calls.
 * It holds the values recorded with one performance record.
 */
public class PerformThreadSession {
    private final Map<PerformConstants.DefaultKey, Object> values = new EnumMap<>(PerformConstants.DefaultKey.class);

    public PerformThreadSession update() {
        return this;
    }

    public PerformThreadSession inject(PerformConstants.DefaultKey key, Object value) {
        values.put(key, value);
        return this;
    }

    public void release() {
        values.clear();
    }
}
