/*
 * Wraps any value in an Optional, passing an existing Optional through as is and mapping null to
 * empty.
 */
package com.solberix.plugin.ai.base.utils;

import java.util.Optional;

public class OptionalUtils {
    public static <T> Optional<T> toOptional(Object obj) {
        if (obj instanceof Optional) {
            return (Optional<T>) obj;
        }
        return Optional.ofNullable((T) obj);
    }
}
