/*
 * Registers every AutoBind class under the base package with Guice as a singleton served by a
 * conditional provider. configure first groups the scanned classes by each interface they declare,
 * and binds a class that declares none under its own type. It then binds an interface that has one
 * implementation directly. An interface with several implementations gets one named binding per
 * implementation plus an entry in a Multibinder set. Each provider creates its class through the
 * no-argument constructor only when every Conditional check passes, and otherwise returns null.
 */
package com.solberix.plugin.conversation.context;

import com.solberix.plugin.conversation.util.ConversationClassesScanner;
import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConversationContextModule extends AbstractModule {
    private final String basePackage;
    /**
     * Caches one Multibinder per interface, so the named bindings of one interface all add to the
     * same set instead of creating a new set binder each time.
     */
    private final Map<Class<?>, Object> multiBinders = new HashMap<>();

    public ConversationContextModule(String basePackage) {
        this.basePackage = basePackage;
    }

    @Override
    protected void configure() {
        Set<Class<?>> annotatedClasses = ConversationClassesScanner.getClassesWithAnnotation(
                ConversationContextModule.class, AutoBind.class, basePackage);
        Map<Class<?>, List<Class>> interfaceToImplMap = new HashMap<>();

        // 第一阶段：分类收集类
        for (Class<?> implClass : annotatedClasses) {
            // Only directly declared interfaces count; a class is not mapped under interfaces it
            // inherits from a superclass or a parent interface.
            Class<?>[] interfaces = implClass.getInterfaces();
            for (Class interfaceClass : interfaces) {
                interfaceToImplMap
                        .computeIfAbsent(interfaceClass, k -> new ArrayList<>())
                        .add(implClass);
            }
            // 处理没有接口的类
            if (interfaces.length == 0) {
                bindConditionally(implClass);
            }
        }

        // 第二阶段：注册绑定
        for (Map.Entry<Class<?>, List<Class>> entry : interfaceToImplMap.entrySet()) {
            Class<?> interfaceClass = entry.getKey();
            List<Class> implClasses = entry.getValue();

            // Example: if FooA and FooB both implement Foo, they are bound as Foo named fooA and
            // fooB, and no unnamed Foo binding is registered.
            if (implClasses.size() == 1) {
                // 单一实现直接绑定
                bindConditionally(interfaceClass, implClasses.get(0));
            } else {
                // 多实现类使用命名绑定
                for (Class impl : implClasses) {
                    bindConditionally(interfaceClass, impl, Names.named(deCapitalize(impl.getSimpleName())));
                }
            }
        }
    }

    private <T> void bindConditionally(Class<T> clazz) {
        bind(clazz)
                .toProvider(new ConditionalProvider<>(clazz))
                .in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implClass) {
        bind(interfaceClass)
                .toProvider(new ConditionalProvider<>(implClass))
                .in(Scopes.SINGLETON);
    }

    private <T> void bindConditionally(Class<T> interfaceClass, Class<? extends T> implClass, Named named) {
        Multibinder<T> multibinder = getOrCreateMultibinder(interfaceClass);

        // 创建带名称的Key
        Key<T> key = Key.get(interfaceClass, named);

        // 命名绑定
        binder().bind(key)
                .toProvider(new ConditionalProvider<>(implClass))
                .in(Scopes.SINGLETON);

        // 添加到Multibinder
        multibinder.addBinding().to(key);
    }

    private String deCapitalize(String input) {
        // Null and empty names come back unchanged; otherwise only the first character is lowered,
        // so URLParser becomes uRLParser.
        if (input == null || input.isEmpty()) {
            return input;
        }

        // 处理首字符小写化
        StringBuilder builder = new StringBuilder(input);
        builder.setCharAt(0, Character.toLowerCase(builder.charAt(0)));
        return builder.toString();
    }

    private <T> Multibinder<T> getOrCreateMultibinder(Class<T> interfaceClass) {
        return (Multibinder<T>) multiBinders.computeIfAbsent(interfaceClass, k ->
                Multibinder.newSetBinder(binder(), interfaceClass)
        );
    }

    /**
     * Inner class so that get can reach the module's shouldBind. Under singleton scope get runs on
     * the first request, and the conditions are checked at that point. A construction failure is
     * wrapped in a RuntimeException that names the class.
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
        // A class without Conditional always passes, and an empty value list also passes.
        // Otherwise each listed Condition is created fresh and checked in order, and the first
        // false stops the loop.
        Conditional conditional = clazz.getAnnotation(Conditional.class);
        if (conditional == null) {
            return true;
        }

        for (Class<? extends Condition> conditionClass : conditional.value()) {
            try {
                Condition condition = conditionClass.newInstance();
                if (!condition.matches()) {
                    return false;
                }
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating condition", e);
            }
        }
        return true;
    }
}
