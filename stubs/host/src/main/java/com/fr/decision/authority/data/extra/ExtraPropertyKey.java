package com.fr.decision.authority.data.extra;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Host stand-in: the BI platform's ExtraPropertyKey, a key of an extra user property, with only
 * the members the plug-in calls.
 */
public class ExtraPropertyKey {

    private static final Set<ExtraPropertyKey> KEYS = new CopyOnWriteArraySet<>();

    /**
     * The key's text, under which the property is stored on a user; by default the key class's name.
     */
    public String getKey() {
        return getClass().getName();
    }

    public static void registerExtraPropertyKey(ExtraPropertyKey key) {
        if (key != null) {
            KEYS.add(key);
        }
    }
}
