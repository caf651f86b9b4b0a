package com.solberix.cbb.utils;

import java.util.Collection;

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
}
