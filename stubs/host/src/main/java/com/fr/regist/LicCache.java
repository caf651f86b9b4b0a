package com.fr.regist;

/**
 * Host stand-in: the limits the platform's licence grants, by key. No licence is registered with
 * this stand-in, so every key is missing and the given default comes back.
 */
public class LicCache {

    public long getLong(String key, long defaultValue) {
        return defaultValue;
    }
}
