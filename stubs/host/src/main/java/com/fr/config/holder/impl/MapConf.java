/*
 * Keeps a typed map in memory; keyed reads and remove treat a null map as empty.
 */
package com.fr.config.holder.impl;

import com.fr.config.holder.Conf;

import java.util.Map;

/**
 * Host stand-in: the BI platform's MapConf, a configuration holder of a map with typed keys and
 * values, kept in memory.
 */
public class MapConf<T extends Map<?, ?>> extends Conf<T> {

    private final Class<?> keyType;

    private final Class<?> valueType;

    public MapConf(T value, Class<?> keyType, Class<?> valueType) {
        super(value);
        this.keyType = keyType;
        this.valueType = valueType;
    }

    public Class<?> getKeyType() {
        return keyType;
    }

    public Class<?> getValueType() {
        return valueType;
    }

    @SuppressWarnings("unchecked")
    public <V> V get(Object key) {
        Map<?, ?> map = get();
        return map == null ? null : (V) map.get(key);
    }

    @SuppressWarnings("unchecked")
    public void put(Object key, Object value) {
        ((Map<Object, Object>) get()).put(key, value);
    }

    public void remove(Object key) {
        Map<?, ?> map = get();
        if (map != null) {
            map.remove(key);
        }
    }

    public boolean containsKey(Object key) {
        Map<?, ?> map = get();
        return map != null && map.containsKey(key);
    }
}
