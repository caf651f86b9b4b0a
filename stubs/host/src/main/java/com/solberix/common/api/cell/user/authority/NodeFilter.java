/*
 * Answers availability and visibility for nodes. The default methods build on the map methods and
 * count a node only when its map value is Boolean.TRUE, so a missing or null entry counts as false
 * and a null map gives an empty set.
 */
package com.solberix.common.api.cell.user.authority;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Host stand-in: the BI platform's NodeFilter, with only the members the plug-in calls.
 */
public interface NodeFilter<T, T1> {

    NodeFilter<T, T1> filterWithPredicate(boolean also, Predicate<T>... predicates);

    Collection<T> getAvailableChildren(T1 node);

    Map<T, Boolean> getAvailableMap(Collection<T> children);

    Map<T, Boolean> getFullControlMap(Collection<T> children);

    Map<T, Boolean> getVisibleMap(Collection<T> children);

    /**
     * Whether the node is available, as getAvailableMap answers for it alone.
     */
    default boolean isAvailable(T node) {
        return Boolean.TRUE.equals(getAvailableMap(Collections.singleton(node)).get(node));
    }

    default boolean isVisible(T node) {
        return Boolean.TRUE.equals(getVisibleMap(Collections.singleton(node)).get(node));
    }

    default Set<T> getAvailable(Collection<T> nodes) {
        return keysWithTrue(getAvailableMap(nodes));
    }

    default Set<T> getVisible(Collection<T> nodes) {
        return keysWithTrue(getVisibleMap(nodes));
    }

    static <T> Set<T> keysWithTrue(Map<T, Boolean> map) {
        Set<T> result = new LinkedHashSet<>();
        if (map != null) {
            map.forEach((key, value) -> {
                if (Boolean.TRUE.equals(value)) {
                    result.add(key);
                }
            });
        }
        return result;
    }
}
