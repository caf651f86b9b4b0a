package com.fr.decision.web.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Host stand-in: the BI platform's JavaScriptWriter, with only the members the plug-in calls. Writes the
 * public static fields of constant classes (nested static classes become nested objects) as one script
 * object: {@code <prefix><name> = {...};}.
 */
public class JavaScriptWriter {

    public static StringBuilder write(Class<?>[] classes, String name, String prefix) {
        StringBuilder sb = new StringBuilder();
        sb.append(prefix == null ? "" : prefix).append(name).append(" = {");
        boolean first = true;
        for (Class<?> type : classes) {
            first = appendMembers(sb, type, first);
        }
        return sb.append("};");
    }

    private static boolean appendMembers(StringBuilder sb, Class<?> type, boolean first) {
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
                continue;
            }
            Object value;
            try {
                value = field.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            first = separate(sb, first);
            sb.append(quote(field.getName())).append(": ").append(literal(value));
        }
        for (Class<?> nested : type.getDeclaredClasses()) {
            int mod = nested.getModifiers();
            if (!Modifier.isPublic(mod) || !Modifier.isStatic(mod)) {
                continue;
            }
            first = separate(sb, first);
            sb.append(quote(nested.getSimpleName())).append(": {");
            appendMembers(sb, nested, true);
            sb.append('}');
        }
        return first;
    }

    private static boolean separate(StringBuilder sb, boolean first) {
        if (!first) {
            sb.append(", ");
        }
        return false;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return quote(value.toString());
    }

    private static String quote(String text) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
