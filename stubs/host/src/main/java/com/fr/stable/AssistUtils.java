package com.fr.stable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Objects;

/**
 * Host stand-in: the BI platform's AssistUtils, with only the members the plug-in calls.
 */
public class AssistUtils {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(Object first, Object second) {
        return Objects.equals(first, second);
    }

    /**
     * A hash of all the values, consistent with equals on each of them.
     */
    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * The class name and the object's own fields, e.g. Bean{id=1, name=a}. It reads the fields
     * directly, so a toString() that calls it does not recurse.
     */
    public static String toString(Object object) {
        if (object == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder(object.getClass().getSimpleName()).append('{');
        String separator = "";
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            text.append(separator).append(field.getName()).append('=');
            try {
                field.setAccessible(true);
                text.append(field.get(object));
            } catch (ReflectiveOperationException | RuntimeException e) {
                text.append('?');
            }
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
