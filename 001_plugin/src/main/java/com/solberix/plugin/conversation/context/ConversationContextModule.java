/*
 * Builds the Guice bindings for AutoBind classes under the base package. configure groups the
 * scanned classes by the interfaces declared along their plugin superclass chain. A class with
 * none of these interfaces is bound to itself. Otherwise each interface gets a plain or a named
 * binding, depending on which implementations pass their Conditional checks. Every binding goes
 * through ConditionalProvider, which re-checks the conditions and shares one lazily created
 * instance per implementation class through the instances map.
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
     * Holds one Multibinder per interface, so every named implementation of that interface lands
     * in the same Set binding.
     */
    private final Map<Class<?>, Object> multiBinders = new HashMap<>();
    /**
     * Shared by all providers and guarded by its own lock, so a class bound under several keys
     * still yields a single instance.
     */
    private final Map<Class<?>, Object> instances = new HashMap<>();

    public ConversationContextModule(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    protected void configure() {
        // 扫描带有 @AutoBind 注解的类，并为这些类动态绑定接口和实现类
        Set<Class<?>> classes = ConversationClassesScanner.getClassesWithAnnotation(ConversationContextModule.class, AutoBind.class, basePackage);
        // 用于保存接口和实现类的映射
        Map<Class<?>, List<Class>> interfaceImplementations = new HashMap<>();

        // 第一遍：收集所有接口和实现类映射
        for (Class<?> clazz : classes) {
            Class<?>[] interfaces = getAllImplementedInterfaces(clazz);

            for (Class interfaceClass : interfaces) {
                // 记录接口对应的实现类
                interfaceImplementations.computeIfAbsent(interfaceClass, k -> new ArrayList<>())
                        .add(clazz);
            }
            if (interfaces.length == 0) {
                // 如果类没有实现任何接口，则绑定到自身
                bindConditionally(clazz);
            }
        }

        // 第二遍：将所有接口与实现类绑定，并在多个实现时使用 Multibinder
        for (Map.Entry<Class<?>, List<Class>> entry : interfaceImplementations.entrySet()) {
            Class<?> interfaceClass = entry.getKey();
            List<Class> implementations = entry.getValue();
            // 如果接口只有一个实现，直接绑定
            List<Class> filterImplClasses = implementations.stream().filter(this::shouldBind).collect(Collectors.toList());
            // A sole implementation is bound even when its conditions fail, and its provider then
            // yields null.
            if (implementations.size() == 1) {
                bindConditionally(interfaceClass, implementations.get(0));
            } else if (filterImplClasses.size() < implementations.size() && filterImplClasses.size() == 1) {
                // When there are several implementations and exactly one passes its conditions
                // (for example, one guarded by OpsCondition and one by NotOpsCondition), the
                // interface is bound plainly to that one.
                bindConditionally(interfaceClass, filterImplClasses.get(0));
            } else {
                // Reached when two or more implementations pass, or when none pass, in which case
                // nothing is bound. Each passing class gets a key named by its decapitalized
                // simple name and is also added to the interface's Multibinder.
                for (Class implClass : filterImplClasses) {
                    bindConditionally(interfaceClass, implClass, Names.named(deCapitalize(implClass.getSimpleName())));
                }
            }
        }
    }

    // 使用自定义 Provider 绑定，根据条件创建实例
    private <T> void bindConditionally(Class<T> clazz) {
        bind(clazz).toProvider(new ConditionalProvider<>(clazz)).in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implementationClass) {
        bind(interfaceClass).toProvider(new ConditionalProvider<>(implementationClass)).in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implementationClass, Named name) {
        Multibinder<T> multibinder = getOrCreateMultibinder(interfaceClass);

        Key<T> key = Key.get(interfaceClass, name);

        // The named key is bound first and the set entry links to that key, so set members and
        // named lookups share one provider.
        binder().bind(key).toProvider(new ConditionalProvider<>(implementationClass)).in(Scopes.SINGLETON);

        // 添加到 Multibinder
        multibinder.addBinding().to(key);
    }

    private String deCapitalize(String str) {
        // Null, empty or already lowercase names come back unchanged, while "FooImpl" becomes
        // "fooImpl".
        if (str == null || str.isEmpty() || Character.isLowerCase(str.charAt(0))) {
            return str;
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    // 获取或创建接口对应的 Multibinder
    private <T> Multibinder<T> getOrCreateMultibinder(Class<T> interfaceClass) {
        return (Multibinder<T>) multiBinders.computeIfAbsent(interfaceClass, k -> Multibinder.newSetBinder(binder(), interfaceClass));
    }

    // 自定义的 Provider 实现类，用于根据条件创建实例
    private class ConditionalProvider<T> implements Provider<T> {
        private final Class<T> clazz;

        ConditionalProvider(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        public T get() {
            // Conditions are re-evaluated here on every call, with fresh Condition instances, in
            // addition to the check made in configure.
            if (shouldBind(clazz)) {
                synchronized (instances) {
                    Object existing = instances.get(clazz);
                    if (existing != null) {
                        return clazz.cast(existing);
                    }
                    // newInstance needs an accessible no-arg constructor. Any failure is wrapped
                    // in a RuntimeException that names the class.
                    try {
                        // 使用 newInstance() 创建类的实例
                        T instance = clazz.newInstance();
                        instances.put(clazz, instance);
                        return instance; // 返回创建的实例
                    } catch (Exception e) {
                        throw new RuntimeException("Error instantiating " + clazz.getName(), e);
                    }
                }
            }
            // 条件不满足时返回 null
            return null;
        }
    }

    // 检查自定义条件
    private boolean shouldBind(Class<?> clazz) {
        Conditional conditional = clazz.getAnnotation(Conditional.class);

        if (conditional == null) {
            return true; // 没有 @Conditional 注解则总是绑定
        }

        // 遍历所有条件，只有当所有条件返回 true 时才绑定
        for (Class<? extends Condition> conditionClass : conditional.value()) {
            try {
                // Each condition class is instantiated anew on every check. Failing to instantiate
                // it throws, while an exception inside matches is logged and counts as false.
                Condition condition = conditionClass.newInstance();
                if (!matchCondition(clazz, condition)) {
                    return false; // 只要一个条件为 false，就不绑定
                }
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating condition", e);
            }
        }

        return true; // 所有条件都为 true 才绑定
    }

    // 检查条件是否匹配
    private static boolean matchCondition(Class<?> clazz, Condition condition) {
        boolean result = false;
        try {
            result = condition.matches();
        } catch (Exception e) {
            FineLoggerFactory
                    .getLogger()
                    .error("Error executing condition for class: " + clazz.getName(), e);
        }
        return result;
    }

    // 获取类实现的所有接口，包括父类实现的接口
    public static Class<?>[] getAllImplementedInterfaces(Class<?> clazz) {
        Set<Class<?>> interfaces = new HashSet<>();
        // Walks up only while the class name contains a plugin package, adding the interfaces each
        // class declares directly. If A extends B, A declares X and B declares Y, the result is
        // {X, Y}. A class outside those packages yields an empty array.
        while (clazz != null && isPluginClass(clazz)) {
            Collections.addAll(interfaces, clazz.getInterfaces());
            clazz = clazz.getSuperclass();
        }
        return interfaces.toArray(new Class[0]);
    }

    // 判断是否为自定义插件的类（忽略标准库和第三方库）
    private static boolean isPluginClass(Class<?> clazz) {
        // Tests containment rather than a prefix, so any name that includes either package string
        // counts.
        return clazz.getName().contains("com.solberix.plugin.conversation") || clazz.getName().contains("com.solberix.plugin.assistant");
    }
}
