package com.fr.config.holder.impl;

import java.util.Map;

/**
 * Host stand-in: the BI platform's ObjectMapConf, a configuration holder of a map whose values are
 * configuration objects (UniqueKey subclasses), kept in memory.
 */
public class ObjectMapConf<T extends Map<?, ?>> extends MapConf<T> {

    public ObjectMapConf(T value, Class<?> keyType, Class<?> valueType) {
        super(value, keyType, valueType);
    }
}
