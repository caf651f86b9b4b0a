/*
 * Gives static access to the plugin's Guice beans. The injector is built once, when the class is
 * first initialised, from a ConversationContextModule that scans basePackage. The getBeanIfPresent
 * methods return null when a class's conditions fail, when an abstract type has no binding or when
 * a named binding is missing; the getBean methods throw IllegalStateException in those cases.
 * getBeans gathers one instance per implementation class, and getDCBeanCombination splits exactly
 * two of them into a data-center bean and a plain bean.
 */
package com.solberix.plugin.conversation.context;

import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 应用上下文：扫描basePackage下带有@AutoBind注解的类并通过Guice提供bean
 *
 */
public class ConversationContext {

    private static final String basePackage = "com.solberix.plugin";

    /**
     * Created in the static initialiser, so a failure here leaves the whole class unusable for the
     * rest of the JVM's life.
     */
    private static final Injector injector = Guice.createInjector(new Module[]{new ConversationContextModule(basePackage)});

    @NotNull
    public static <T> T getBean(Class<T> clazz) {
        final T bean = getBeanIfPresent(clazz);
        if (bean == null) {
            throw new IllegalStateException("Required bean is unavailable: " + clazz.getName());
        }
        return bean;
    }

    @Nullable
    public static <T> T getBeanIfPresent(Class<T> clazz) {
        // Checks the requested class's own @Conditional before touching the injector.
        if (!ConversationContextModule.shouldBind(clazz)) {
            return null;
        }
        // An interface or abstract class that nothing binds yields null, as a missing named binding does.
        if (Modifier.isAbstract(clazz.getModifiers()) && injector.getExistingBinding(Key.get(clazz)) == null) {
            return null;
        }
        // A concrete class that has no explicit binding is left to Guice's just-in-time binding.
        return injector.getInstance(clazz);
    }

    @NotNull
    public static <T> T getBean(Class<T> clazz, String name) {
        final T bean = getBeanIfPresent(clazz, name);
        if (bean == null) {
            throw new IllegalStateException("Required bean is unavailable: " + clazz.getName() + ", name=" + name);
        }
        return bean;
    }

    @Nullable
    public static <T> T getBeanIfPresent(Class<T> clazz, String name) {
        if (!ConversationContextModule.shouldBind(clazz)) {
            return null;
        }
        Key<T> key = Key.get(clazz, Names.named(name));
        Binding<T> binding = injector.getExistingBinding(key);
        // getExistingBinding never creates a just-in-time binding, so an unknown name yields null
        // instead of an error.
        return binding == null ? null : binding.getProvider().get();
    }

    public static <T> DCBeanCombination<T> getDCBeanCombination(Class<T> clazz) {
        List<T> beans = getBeans(clazz);
        // Exactly two distinct implementations are required; for example, three beans throw even
        // if one of them is data-center combined.
        if (CollectionUtils.isNotEmpty(beans) && beans.size() == 2) {
            T dcBean = null;
            T nonDcBean = null;
            for (T bean : beans) {
                // A bean counts as the data-center bean only if its class carries @AutoBind with
                // isDCCombined set. If both beans fall on the same side, one slot stays null and
                // the call throws.
                if (bean.getClass().isAnnotationPresent(AutoBind.class) && bean.getClass().getAnnotation(AutoBind.class).isDCCombined()) {
                    dcBean = bean;
                } else {
                    nonDcBean = bean;
                }
            }
            if (dcBean == null || nonDcBean == null) {
                throw new RuntimeException("DCBeans size must be 2，no DCBeanCombination found for class: " + clazz.getName());
            } else {
                // The plain bean comes first and the data-center bean second.
                return new FineDCBeanCombination<T>(nonDcBean, dcBean);
            }
        }
        throw new RuntimeException("DCBeans size must be 2，no DCBeanCombination found for class: " + clazz.getName());
    }

    public static <T> List<T> getBeans(Class<T> clazz) {
        Map<Key<?>, Binding<?>> bindings = injector.getAllBindings();
        List<T> implementations = new ArrayList<>();
        for (Map.Entry<Key<?>, Binding<?>> entry : bindings.entrySet()) {
            Key<?> key = entry.getKey();
            // Keeps keys whose raw type is a subtype of clazz and that carry either no annotation
            // or @Named. The Multibinder's Set keys are skipped, because Set is not assignable to
            // clazz.
            if (clazz.isAssignableFrom(key.getTypeLiteral().getRawType()) &&
                    (key.getAnnotationType() == null || key.getAnnotationType().isAssignableFrom(Named.class))) {
                T instance = (T) injector.getInstance(key);
                if (instance != null && implementations.stream().noneMatch(impl -> impl.getClass() == instance.getClass())) {
                    implementations.add(instance);
                }
            }
        }
        return implementations;
    }

}
