/*
 * Caches one LocaleMark instance per class, building it reflectively on the first request and
 * handing back that same object on every later call.
 */
package com.solberix.plugin.conversation.i18n.impl;

import com.fr.general.locale.LocaleMark;
import com.fr.invoke.Reflect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationLocaleMarkCenter {

    private static final Map<Class<?>, LocaleMark<?>> markMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T extends LocaleMark<V>, V> T getMark(Class<T> clazz) {

        LocaleMark<?> result = markMap.get(clazz);
        if (result == null) {
            // Double-checked: the lock-free get serves the common case, and the second get under
            // the lock stops two threads from creating separate instances for one class.
            synchronized (markMap) {
                result = markMap.get(clazz);
                if (result == null) {
                    result = (LocaleMark<?>) Reflect.on(clazz).create().get();
                    markMap.put(clazz, result);
                }
            }

        }

        return (T) result;
    }
}
