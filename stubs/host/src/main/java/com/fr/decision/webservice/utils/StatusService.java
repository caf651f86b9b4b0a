package com.fr.decision.webservice.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: one of the platform's shared status stores (values kept under a key, for example
 * the login behind an SSO ticket).
 */
public class StatusService {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return key == null ? null : values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object remove(String key) {
        return key == null ? null : values.remove(key);
    }
}
