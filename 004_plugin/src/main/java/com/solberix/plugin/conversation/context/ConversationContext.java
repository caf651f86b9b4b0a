/*
 * Static gateway to a single Guice injector built from the context module over the
 * com.solberix.plugin package. The injector is created when this class is first loaded. Beans can
 * be fetched by type, by type plus a name, or as every binding whose key type is assignable to a
 * given type.
 */
package com.solberix.plugin.conversation.context;

import com.google.inject.Binding;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.name.Named;
import com.google.inject.name.Names;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationContext {
    private static final String basePackage = "com.solberix.plugin";
    /**
     * Creating the injector runs the module's class scan and registers all bindings here, so any
     * failure there surfaces during this class's static initialisation.
     */
    private static final Injector injector = Guice.createInjector(new Module[]{new ConversationContextModule(basePackage)});

    public static <T> T getBean(Class<T> clazz) {
        return injector.getInstance(clazz);
    }


    // 获取带有 @Named 限定符的 Bean
    public static <T> T getBean(Class<T> clazz, String name) {
        // Looks up the binding registered under Names.named(name); the module gives several
        // implementations of one interface names such as fooService for FooService.
        return injector.getInstance(Key.get(clazz, Names.named(name)));
    }

    // 获取接口的所有实现类
    public static <T> List<T> getBeans(Class<T> clazz) {
        Map<Key<?>, Binding<?>> bindings = injector.getAllBindings();
        List<T> implementations = new ArrayList<>();
        for (Map.Entry<Key<?>, Binding<?>> entry : bindings.entrySet()) {
            Key<?> key = entry.getKey();
            // Keeps keys whose raw type is the requested type or a subtype and that carry no
            // annotation or a Named qualifier, so an interface with several implementations yields
            // each named instance. Results that come back null are skipped.
            if (clazz.isAssignableFrom(key.getTypeLiteral().getRawType())
                    && (key.getAnnotationType() == null || key.getAnnotationType().isAssignableFrom(Named.class))) {
                T instance = (T) injector.getInstance(key);
                if (instance != null) {
                    implementations.add(instance);
                }
            }
        }
        return implementations;
    }

}
