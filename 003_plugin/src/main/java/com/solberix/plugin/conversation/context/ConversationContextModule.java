/*
 * Builds the plugin's Guice bindings from the AutoBind classes found under the base package,
 * grouped by the supertypes from getAllImplementedInterfaces. A class with no such supertype is
 * bound to itself, and a supertype with one implementation gets an unqualified binding. A
 * supertype with several implementations gets either an unqualified binding to the sole class
 * passing its @Conditional checks, or a @Named binding plus a Multibinder entry per passing class.
 * Each binding is a singleton served by ConditionalProvider, which checks the conditions again on
 * first request and returns null when they fail.
 */
package com.solberix.plugin.conversation.context;

import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.fr.log.FineLoggerFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConversationContextModule extends AbstractModule {
    private final String basePackage;
    private final Map<Class<?>, Object> multiBinders = new HashMap<>();

    public ConversationContextModule(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    protected void configure() {
        Set<Class<?>> annotatedClasses = ConversationClassesScanner.getClassesWithAnnotation(
                ConversationContextModule.class, AutoBind.class, basePackage);

        // Organize classes by their interfaces
        Map<Class<?>, List<Class>> interfaceToImplMap = new HashMap<>();
        for (Class<?> implClass : annotatedClasses) {
            Class<?>[] interfaces = getAllImplementedInterfaces(implClass);

            for (Class interfaceClass : interfaces) {
                // A class with several qualifying supertypes is listed under each of them, so it
                // can be bound under several keys.
                interfaceToImplMap.computeIfAbsent(interfaceClass, k -> new ArrayList<>()).add(implClass);
            }
            if (interfaces.length == 0) {
                bindConditionally(implClass);
            }
        }

        for (Map.Entry<Class<?>, List<Class>> entry : interfaceToImplMap.entrySet()) {
            Class<?> interfaceClass = entry.getKey();
            List<Class> implClasses = entry.getValue();
            List<Class> filterImplClasses = implClasses.stream().filter(this::shouldBind).collect(Collectors.toList());
            // With a single implementation no condition is evaluated here, so the binding exists
            // even when its conditions fail, and the provider then yields null.
            if (implClasses.size() == 1) {
                // Only one implementation, bind with no name
                bindConditionally(interfaceClass, implClasses.get(0));
            } else {
                // With three classes of which two fail, the one left is bound unqualified. If all
                // three pass, or two pass, each passing class gets a named key. If none pass,
                // nothing is bound for this supertype.
                if (filterImplClasses.size() < implClasses.size() && filterImplClasses.size() == 1) {
                    bindConditionally(interfaceClass, filterImplClasses.get(0));
                } else {
                    // Multiple implementations, bind with names and add to Multibinder
                    for (Class impl : filterImplClasses) {
                        // Names come from deCapitalize, e.g. "ChatServiceImpl" becomes
                        // "chatServiceImpl". Two passing classes with the same simple name would
                        // produce the same key, which Guice rejects when the injector is created.
                        bindConditionally(interfaceClass, impl, Names.named(deCapitalize(impl.getSimpleName())));
                    }
                }
            }
        }
    }

    private <T> void bindConditionally(Class<T> clazz) {
        bind(clazz).toProvider(new ConditionalProvider<>(clazz)).in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implClass) {
        bind(interfaceClass).toProvider(new ConditionalProvider<>(implClass)).in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implClass, Named named) {
        Multibinder<T> multibinder = getOrCreateMultibinder(interfaceClass);
        // The set entry is linked to this named key, so the set and a lookup by name share one
        // singleton.
        Key<T> key = Key.get(interfaceClass, named);

        // Bind the individual key
        binder().bind(key).toProvider(new ConditionalProvider<>(implClass)).in(Scopes.SINGLETON);

        // Add to Multibinder
        multibinder.addBinding().to(key);
    }

    /**
     * Lowers only the first character, so "URLHandler" becomes "uRLHandler". Null, empty or
     * already lowercase input comes back unchanged.
     */
    private String deCapitalize(String input) {
        if (input == null || input.isEmpty() || Character.isLowerCase(input.charAt(0))) {
            return input;
        }
        return Character.toLowerCase(input.charAt(0)) + input.substring(1);
    }

    private <T> Multibinder<T> getOrCreateMultibinder(Class<T> interfaceClass) {
        return (Multibinder<T>) multiBinders.computeIfAbsent(interfaceClass, k ->
                Multibinder.newSetBinder(binder(), interfaceClass));
    }

    /**
     * Non-static, so get can call the module's shouldBind. The class needs a no-argument
     * constructor reachable through Class.newInstance, and any failure is rethrown as a
     * RuntimeException naming the class.
     */
    private class ConditionalProvider<T> implements Provider<T> {
        private final Class<T> clazz;

        ConditionalProvider(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T get() {
            if (shouldBind(clazz)) {
                try {
                    return clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating " + clazz.getName(), e);
                }
            }
            return null;
        }
    }

    private boolean shouldBind(Class<?> clazz) {
        Conditional conditional = clazz.getAnnotation(Conditional.class);
        if (conditional == null) {
            return true;
        }

        for (Class<? extends Condition> conditionClass : conditional.value()) {
            try {
                Condition condition = conditionClass.newInstance();
                boolean isMatched = matchCondition(clazz, condition);
                if (!isMatched) {
                    return false;
                }
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating condition", e);
            }
        }
        return true;
    }

    /**
     * A condition that throws is logged and counted as not matched, which switches the class off
     * instead of stopping injector creation.
     */
    private static boolean matchCondition(Class<?> clazz, Condition condition) {
        boolean matches = false;
        try {
            matches = condition.matches();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Error executing condition for class: " + clazz.getName(), e);
        }
        return matches;
    }

    /**
     * Walks up while the class is in a plugin package, adding each class's direct interfaces and
     * its non-Object superclass. For A extends B implements I, with B implementing J, the result
     * is {I, B, J}. A superclass outside the plugin packages is added, but its interfaces are not
     * read, and interfaces extended by interfaces are not expanded.
     */
    public static Class<?>[] getAllImplementedInterfaces(Class<?> clazz) {
        Set<Class<?>> interfaces = new HashSet<>();
        while (clazz != null && isPluginClass(clazz)) {
            // 获取当前类实现的所有接口
            Collections.addAll(interfaces, clazz.getInterfaces());
            if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
                Collections.addAll(interfaces, new Class<?>[]{clazz.getSuperclass()});
            }
            // 继续查找父类的接口
            clazz = clazz.getSuperclass();
        }
        return interfaces.toArray(new Class<?>[0]);
    }

    /**
     * A plain substring test on the full class name, so a name in a package such as
     * com.solberix.plugin.aidata also counts.
     */
    private static boolean isPluginClass(Class<?> clazz) {
        return clazz.getName().contains("com.solberix.plugin.conversation") ||
                clazz.getName().contains("com.solberix.plugin.assistant") ||
                clazz.getName().contains("com.solberix.plugin.chat.dashboard") ||
                clazz.getName().contains("com.solberix.plugin.dora") ||
                clazz.getName().contains("com.solberix.plugin.ai") ||
                clazz.getName().contains("com.solberix.plugin.data.agent");
    }
}
