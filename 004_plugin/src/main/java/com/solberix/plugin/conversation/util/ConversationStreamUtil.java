package com.solberix.plugin.conversation.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Helpers for streams.
 */
public class ConversationStreamUtil {

    private ConversationStreamUtil() {
    }

    /**
     * A filter that keeps the first element for each key and drops later ones with the same key.
     * The filter remembers the keys it has seen, so each stream needs its own filter.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return element -> seen.putIfAbsent(keyExtractor.apply(element), Boolean.TRUE) == null;
    }
}
