package com.solberix.cbb.utils;

import java.util.Map;
import java.util.List;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Host stand-in: the BI platform's CollectionUtils, with only the members the plug-in calls.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * The list itself, or an empty list for null.
     */
    public static <T> List<T> ensureNotNull(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
