package com.fr.decision;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import java.util.Map;
import java.util.LinkedHashSet;

/**
 * Host stand-in: the BI platform's ExtraDecisionClassManager, with only the members the plug-in calls.
 */
public class ExtraDecisionClassManager {

    private static final ExtraDecisionClassManager INSTANCE = new ExtraDecisionClassManager();

    private final Map<String, Set<Object>> extensions = new ConcurrentHashMap<>();

    public static ExtraDecisionClassManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an extension under the mark, as a plug-in's manifest does for the host.
     */
    public void register(String mark, Object extension) {
        extensions.computeIfAbsent(mark, key -> new LinkedHashSet<>()).add(extension);
    }

    /**
     * @return the extensions registered under the mark; empty when none are
     */
    @SuppressWarnings("unchecked")
    public <T> Set<T> getArray(String mark) {
        Set<Object> registered = extensions.get(mark);
        return registered == null ? new LinkedHashSet<>() : (Set<T>) new LinkedHashSet<>(registered);
    }
}
