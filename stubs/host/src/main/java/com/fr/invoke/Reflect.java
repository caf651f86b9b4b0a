package com.fr.invoke;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Host stand-in: the BI platform's Reflect helper, with only the members the plug-in calls. It
 * reads fields by name through plain Java reflection, private ones included; a field of a class
 * (from on(String)) is read statically.
 */
public class Reflect {

    private final Object object;
    private final boolean isClass;

    private Reflect(Object object, boolean isClass) {
        this.object = object;
        this.isClass = isClass;
    }

    public static Reflect on(String className) {
        try {
            return new Reflect(Class.forName(className), true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Reflect on(Class<?> type) {
        return new Reflect(type, true);
    }

    public static Reflect on(Object object) {
        return new Reflect(object, false);
    }

    public Reflect field(String name) {
        Class<?> type = isClass ? (Class<?>) object : object.getClass();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                Object target = Modifier.isStatic(field.getModifiers()) ? null : object;
                return new Reflect(field.get(target), false);
            } catch (NoSuchFieldException e) {
                // keep looking in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No field " + name + " on " + type.getName());
    }

    /**
     * Calls the wrapped object's (or, for a class, the static) no-argument method of that name,
     * private ones included, and wraps its result.
     */
    public Reflect call(String name) {
        Class<?> type = isClass ? (Class<?>) object : object.getClass();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name);
                method.setAccessible(true);
                Object target = Modifier.isStatic(method.getModifiers()) ? null : object;
                return new Reflect(method.invoke(target), false);
            } catch (NoSuchMethodException e) {
                // keep looking in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("No method " + name + " on " + type.getName());
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    /**
     * A new instance of the wrapped class, made with its no-argument constructor.
     */
    public Reflect create() {
        Class<?> type = isClass ? (Class<?>) object : object.getClass();
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return new Reflect(constructor.newInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
