/*
 * Scans the base package for @AutoBind classes and binds each one as a lazy singleton. Each
 * implementation is recorded under every interface and plugin superclass it has. An implementation
 * with no such supertype is bound to itself. A supertype with exactly one implementation, or with
 * exactly one that passes its conditions, gets a plain binding. Otherwise each passing
 * implementation gets a @Named binding and is added to the supertype's set binding. One shared
 * provider per implementation class builds it with the no-arg constructor only when its
 * @Conditional holds, and caches the result.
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
    /**
     * One Multibinder per supertype, created on first use so that later named bindings join the
     * same set.
     */
    private final Map<Class<?>, Object> multiBinders = new HashMap<>();
    /**
     * One shared provider per implementation class, so every key bound to it yields the same instance.
     */
    private final Map<Class<?>, ConditionalProvider<?>> providers = new HashMap<>();

    public ConversationContextModule(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    protected void configure() {
        // Every @AutoBind class under basePackage, found by scanning from this module's class.
        Set<Class<?>> annotatedClasses = ConversationClassesScanner.getClassesWithAnnotation(ConversationContextModule.class, AutoBind.class, basePackage);
        Map<Class<?>, List<Class>> interfaceToImplMap = new HashMap<>();
        for (Class<?> implClass : annotatedClasses) {
            // Covers interfaces and plugin superclasses, so a superclass can also serve as a
            // binding key.
            Class<?>[] interfaces = getAllImplementedInterfaces(implClass);
            for (Class interfaceClass : interfaces) {
                interfaceToImplMap.computeIfAbsent(interfaceClass, k -> new ArrayList<>()).add(implClass);
            }
            // Reached when nothing was collected: no interface and no superclass but Object.
            if (interfaces.length == 0) {
                // Uses a fresh provider rather than the shared map, since this class has no other
                // key.
                bindConditionally(implClass);
            }
        }
        for (Map.Entry<Class<?>, List<Class>> entry : interfaceToImplMap.entrySet()) {
            Class<?> interfaceClass = entry.getKey();
            List<Class> implClasses = entry.getValue();
            // Runs every implementation's conditions while the module is configured, so Condition
            // code runs at injector creation.
            List<Class> filterImplClasses = implClasses.stream().filter(ConversationContextModule::shouldBind).collect(Collectors.toList());
            // A lone implementation is bound whatever its conditions say; its provider then yields
            // null if they fail.
            if (implClasses.size() == 1) {
                bindConditionally(interfaceClass, implClasses.get(0));
            } else if (filterImplClasses.size() < implClasses.size() && filterImplClasses.size() == 1) {
                bindConditionally(interfaceClass, filterImplClasses.get(0));
            } else {
                for (Class impl : filterImplClasses) {
                    // The name is the decapitalised simple name; for example,
                    // FineConnectorAddressHelper becomes fineConnectorAddressHelper.
                    bindConditionally(interfaceClass, impl, Names.named(deCapitalize(impl.getSimpleName())));
                }
            }
        }
    }

    private <T> void bindConditionally(Class<T> clazz) {
        bind(clazz).toProvider(new ConditionalProvider<>(clazz)).in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implClass) {
        bind(interfaceClass).toProvider(providerFor(implClass)).in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implClass, Named named) {
        Multibinder<T> multibinder = getOrCreateMultibinder(interfaceClass);
        Key<T> key = Key.get(interfaceClass, named);
        // The named key gets the shared provider, and the set then points at that key, so the set
        // member and the named bean are the same instance.
        binder().bind(key)
                .toProvider(providerFor(implClass))
                .in(Scopes.SINGLETON);
        multibinder.addBinding().to(key);
    }

    private String deCapitalize(String input) {
        // A null, empty or already lowercase name is returned unchanged.
        if (input == null || input.isEmpty() || Character.isLowerCase(input.charAt(0))) {
            return input;
        }
        return Character.toLowerCase(input.charAt(0)) + input.substring(1);
    }

    private <T> ConditionalProvider<T> providerFor(Class<T> clazz) {
        // Sharing the provider means every key that resolves to this class yields one instance.
        return (ConditionalProvider<T>) providers.computeIfAbsent(clazz, k -> new ConditionalProvider<>(clazz));
    }

    private <T> Multibinder<T> getOrCreateMultibinder(Class<T> interfaceClass) {
        return (Multibinder<T>) multiBinders.computeIfAbsent(interfaceClass, k -> Multibinder.newSetBinder(binder(), interfaceClass));
    }

    /**
     * An inner class, so it can call the module's static shouldBind; create runs at most once per
     * provider.
     */
    private class ConditionalProvider<T> implements Provider<T> {
        private final Class<T> clazz;
        private boolean created;
        private T instance;

        ConditionalProvider(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public synchronized T get() {
            // The created flag caches a null result too, so a failed condition is not checked
            // again.
            if (!created) {
                instance = create();
                created = true;
            }
            return instance;
        }

        private T create() {
            if (shouldBind(clazz)) {
                try {
                    // Needs an accessible no-arg constructor; any failure is wrapped in a
                    // RuntimeException.
                    return clazz.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException("Error instantiating " + clazz.getName(), e);
                }
            }
            return null; // 如果条件不满足，返回null
        }
    }

    /**
     * Package-private so ConversationContext can apply the same check. Each call builds new
     * Condition instances, and every condition must match.
     */
    static boolean shouldBind(Class<?> clazz) {
        Conditional conditional = clazz.getAnnotation(Conditional.class);
        if (conditional == null) {
            return true; // 没有条件限制，直接绑定
        }

        for (Class<? extends Condition> conditionClass : conditional.value()) {
            try {
                // A constructor failure here is wrapped in a RuntimeException rather than treated
                // as a non-match.
                Condition condition = conditionClass.newInstance(); // 假设Condition实现提供了无参构造方法
                boolean isMatched = matchCondition(clazz, condition);
                if (!isMatched) {
                    return false; // 任意条件不满足则返回false
                }
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating condition", e);
            }
        }
        return true; // 所有条件都满足
    }

    private static boolean matchCondition(Class<?> clazz, Condition condition) {
        boolean matches = false;
        try {
            // A condition that throws is logged and counts as not matched.
            matches = condition.matches();
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Error executing condition for class: " + clazz.getName(), e);
        }
        return matches;
    }

    public static Class<?>[] getAllImplementedInterfaces(Class<?> clazz) {
        Set<Class<?>> interfaces = new HashSet<>();
        // Walks up while the class is in a plugin package. The first non-plugin superclass is
        // still added but not walked; Object is never added.
        while (clazz != null && isPluginClass(clazz)) {
            // 添加当前类实现的所有接口及其父类
            Collections.addAll(interfaces, clazz.getInterfaces());
            // Example: for A extends B (plugin) extends C (non-plugin), the interfaces of A and B
            // and the classes B and C are collected, but C's interfaces are not.
            if (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class) {
                Collections.addAll(interfaces, clazz.getSuperclass());
            }
            clazz = clazz.getSuperclass();
        }
        return interfaces.toArray(new Class<?>[0]);
    }

    private static boolean isPluginClass(Class<?> clazz) {
        // Uses a substring match on the full class name, not a prefix match.
        return clazz.getName().contains("com.solberix.plugin.conversation") ||
                clazz.getName().contains("com.solberix.plugin.assistant") ||
                clazz.getName().contains("com.solberix.plugin.chat.dashboard") ||
                clazz.getName().contains("com.solberix.plugin.dora") ||
                clazz.getName().contains("com.solberix.plugin.ai") ||
                clazz.getName().contains("com.solberix.plugin.data.agent");
    }

}
