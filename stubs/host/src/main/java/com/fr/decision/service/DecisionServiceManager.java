package com.fr.decision.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's DecisionServiceManager, with only the members the plug-in calls.
 */
public class DecisionServiceManager {

    private static final DecisionServiceManager INSTANCE = new DecisionServiceManager();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    public static DecisionServiceManager getInstance() {
        return INSTANCE;
    }

    /**
     * The platform's service of the given type. The stand-in creates one instance per type on
     * first use, with the type's no-argument constructor.
     */
    public <T> T getService(Class<T> type) {
        return type.cast(services.computeIfAbsent(type, DecisionServiceManager::create));
    }

    private static Object create(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no platform service " + type.getName(), e);
        }
    }
}
