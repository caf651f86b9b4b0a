package com.solberix.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;

/**
 * Host stand-in: the BI platform's CollectionUtils, with only the members the plug-in calls.
 */
public class CollectionUtils {
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmptyMap(Map<?, ?> map) {
        return !isEmptyMap(map);
    }

    /**
     * The list itself, or an empty list for null.
     */
    public static <T> List<T> ensureNotNull(List<T> list) {
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * The map itself, or an empty map for null.
     */
    public static <K, V> Map<K, V> ensureNotNullMap(Map<K, V> map) {
        return map == null ? Collections.<K, V>emptyMap() : map;
    }

    /**
     * The first argument that is not null, or null when all are.
     */
    @SafeVarargs
    public static <T> T firstNotNull(T... values) {
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Adds the item to the list unless it is null.
     */
    public static <T> void putIfNotNull(List<T> list, T item) {
        if (item != null) {
            list.add(item);
        }
    }

    /**
     * A collector into a HashMap that, unlike Collectors.toMap, accepts null values and lets a
     * later element replace an earlier one with the same key.
     */
    public static <T, K, U> Collector<T, ?, Map<K, U>> toMap(Function<? super T, ? extends K> keyMapper,
                                                            Function<? super T, ? extends U> valueMapper) {
        return Collector.of(HashMap::new,
                (map, element) -> map.put(keyMapper.apply(element), valueMapper.apply(element)),
                (left, right) -> {
                    left.putAll(right);
                    return left;
                });
    }
    /**
     * The elements of a that are not in b, in a's order.
     */
    public static <T> Collection<T> subtract(Collection<T> a, Collection<T> b) {
        List<T> result = new ArrayList<>(a);
        result.removeAll(b);
        return result;
    }
}
