package com.fr.decision.authority.data.extra;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Host stand-in: the BI platform's ExtraPropertyKey, a key of an extra user property, with only
 * the members the plug-in calls.
 */
public class ExtraPropertyKey {

    private static final Set<ExtraPropertyKey> KEYS = new CopyOnWriteArraySet<>();

    public static void registerExtraPropertyKey(ExtraPropertyKey key) {
        if (key != null) {
            KEYS.add(key);
        }
    }
}
