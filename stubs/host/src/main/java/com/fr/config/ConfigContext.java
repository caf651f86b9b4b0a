package com.fr.config;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the BI platform's ConfigContext: the one instance of each configuration class,
 * created through its (possibly private) no-argument constructor on first use.
 */
public class ConfigContext {

    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    public static <T> T getConfigInstance(Class<T> type) {
        return type.cast(INSTANCES.computeIfAbsent(type, ConfigContext::create));
    }

    private static Object create(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create configuration " + type.getName(), e);
        }
    }
}
