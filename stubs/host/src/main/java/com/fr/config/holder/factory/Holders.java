package com.fr.config.holder.factory;

import com.fr.config.holder.Conf;
import com.fr.config.holder.impl.MapConf;
import com.fr.config.holder.impl.ObjectMapConf;

import java.util.Map;

/**
 * Host stand-in: the BI platform's Holders, creating configuration holders that start at the given
 * default value.
 */
public class Holders {

    public static <T> Conf<T> simple(T value) {
        return new Conf<>(value);
    }

    public static <K, V> MapConf<Map<K, V>> map(Map<K, V> value, Class<K> keyType, Class<V> valueType) {
        return new MapConf<>(value, keyType, valueType);
    }

    public static <K, V> ObjectMapConf<Map<K, V>> objMap(Map<K, V> value, Class<K> keyType, Class<V> valueType) {
        return new ObjectMapConf<>(value, keyType, valueType);
    }
}
