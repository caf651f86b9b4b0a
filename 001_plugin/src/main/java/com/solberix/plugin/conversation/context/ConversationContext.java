/*
 * Static access point to one Guice injector, built when the class loads from a
 * ConversationContextModule that scans com.solberix.plugin. Callers can fetch a sole binding by
 * type, a named binding, every matching binding, or a DC/non-DC pair chosen by the AutoBind flag.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConversationContext {
    private static final String basePackage = "com.solberix.plugin";
    private static final Injector injector = Guice.createInjector(new Module[]{new ConversationContextModule(basePackage)});

    /**
     * 获取bean，只有单一实现类时使用
     */
    public static <T> T getBean(Class<T> clazz) {
        return injector.getInstance(clazz);
    }


    public static <T> T getBean(Class<T> clazz, String name) {
        // Named keys use the decapitalized simple name of the implementation, so FooServiceImpl is
        // fetched with "fooServiceImpl".
        return injector.getInstance(Key.get(clazz, Names.named(name)));
    }


    public static <T> DCBeanCombination<T> getDCBeanCombination(Class<T> clazz) {
        List<T> DCBeans = getBeans(clazz);
        // Exactly two beans are required. One must carry AutoBind with isDCCombined true and the
        // other must not. If both are flagged, nonDcBean stays null and the method throws.
        if (CollectionUtils.isNotEmpty(DCBeans) && DCBeans.size() == 2) {
            T dcBean = null;
            T nonDcBean = null;
            for (T beanObj : DCBeans) {
                if (beanObj.getClass().isAnnotationPresent(AutoBind.class) && beanObj.getClass().getAnnotation(AutoBind.class).isDCCombined()) {
                    dcBean = beanObj;
                } else {
                    nonDcBean = beanObj;
                }
            }
            if (dcBean != null && nonDcBean != null) {
                return new FineDCBeanCombination<>(nonDcBean, dcBean);
            }
        }
        throw new RuntimeException("DCBeans size must be 2，no DCBeanCombination found for class: " + clazz.getName());
    }

    /**
     * 获取所有实现了某个接口的bean
     */
    public static <T> List<T> getBeans(Class<T> clazz) {
        // 获取所有绑定
        Map<Key<?>, Binding<?>> bindings = injector.getAllBindings();
        List<T> implementations = new ArrayList<>();

        // 遍历所有绑定
        for (Map.Entry<Key<?>, Binding<?>> entry : bindings.entrySet()) {
            // Keeps keys whose raw type is clazz or a subtype of it, provided they are unannotated
            // or @Named. This collects both plain interface bindings and the per-implementation
            // named ones.
            Key<?> key = entry.getKey();

            // 检查绑定是否是目标接口(或类)的子类型
            if (clazz.isAssignableFrom(key.getTypeLiteral().getRawType())
                    && (key.getAnnotationType() == null || key.getAnnotationType().isAssignableFrom(Named.class))) {
                // 获取实现实例
                T instance = (T) injector.getInstance(key);
                // Nulls are skipped because a ConditionalProvider returns null when its class
                // fails its conditions.
                if (instance != null) {
                    implementations.add(instance);
                }
            }
        }

        return implementations;
    }
}
