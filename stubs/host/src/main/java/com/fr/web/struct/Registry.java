package com.fr.web.struct;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: the BI platform's web component Registry, with only the members the plug-in
 * calls. Components are kept per slot class, in registration order.
 */
public class Registry {

    private static final Map<Class<?>, List<Component>> COMPONENTS = new ConcurrentHashMap<>();

    public static void register(Class<?> slot, Component component) {
        if (slot != null && component != null) {
            COMPONENTS.computeIfAbsent(slot, k -> new CopyOnWriteArrayList<>()).add(component);
        }
    }

    /**
     * The components registered for this slot class, in registration order.
     */
    public static Atom[] getChildren(Class<?> slot) {
        List<Component> components = slot == null ? null : COMPONENTS.get(slot);
        return components == null ? new Atom[0] : components.toArray(new Atom[0]);
    }

    public static void remove(Class<?> slot, Component component) {
        List<Component> components = slot == null ? null : COMPONENTS.get(slot);
        if (components != null) {
            components.remove(component);
        }
    }
}
