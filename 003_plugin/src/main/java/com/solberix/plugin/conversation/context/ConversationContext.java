/*
 * Exposes one Guice injector, built from ConversationContextModule over com.solberix.plugin,
 * through static lookups. getBean fetches by type, or by type and @Named name. getBeans collects
 * every distinct instance bound under a matching type. getDCBeanCombination pairs exactly two of
 * those by their AutoBind isDCCombined flag.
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

/**
 * @Description DI
 **/
public class ConversationContext {
    private static final String basePackage = "com.solberix.plugin";
    /**
     * The module's scan and bindings run in this static initializer, so if they fail,
     * initialization of ConversationContext fails and every later call fails too.
     */
    private static final Injector injector = Guice.createInjector(new Module[]{new ConversationContextModule(basePackage)});

    public static <T> T getBean(Class<T> clazz) {
        return injector.getInstance(clazz);
    }

    public static <T> T getBean(Class<T> clazz, String name) {
        return injector.getInstance(Key.get(clazz, Names.named(name)));
    }

    public static <T> DCBeanCombination<T> getDCBeanCombination(Class<T> clazz) {
        List<T> beans = getBeans(clazz);
        // Exactly two beans are required. If both or neither carry isDCCombined, one slot stays
        // null and the call throws; any other count throws below.
        if (CollectionUtils.isNotEmpty(beans) && beans.size() == 2) {
            T dcBean = null;
            T nonDcBean = null;
            for (T bean : beans) {
                if (bean.getClass().isAnnotationPresent(AutoBind.class) && ((AutoBind) bean.getClass().getAnnotation(AutoBind.class)).isDCCombined()) {
                    dcBean = bean;
                } else {
                    nonDcBean = bean;
                }
            }
            if (dcBean == null || nonDcBean == null) {
                throw new RuntimeException("DCBeans size must be 2，no DCBeanCombination found for class: " + clazz.getName());
            } else {
                return new FineDCBeanCombination<T>(nonDcBean, dcBean);
            }
        }
        throw new RuntimeException("DCBeans size must be 2，no DCBeanCombination found for class: " + clazz.getName());
    }


    /**
     * 获取指定类型的所有实现类实例
     *
     * @param clazz 目标接口或基类
     * @param <T>   泛型类型
     * @return 所有实现类实例的列表
     */
    public static <T> List<T> getBeans(Class<T> clazz) {
        // 获取所有绑定信息
        Map<Key<?>, Binding<?>> bindings = injector.getAllBindings();
        // A key qualifies when its raw type is assignable to clazz and it is unannotated or
        // @Named. Each qualifying key is provisioned, which builds its singleton on first use.
        List<T> implementations = new ArrayList<>();

        // 遍历所有绑定，找到实现了目标接口的实例
        for (Map.Entry<Key<?>, Binding<?>> entry : bindings.entrySet()) {
            Key<?> key = entry.getKey();

            // 检查类型是否匹配
            if (clazz.isAssignableFrom(key.getTypeLiteral().getRawType()) &&
                    (key.getAnnotationType() == null || key.getAnnotationType().isAssignableFrom(Named.class))) {
                // 尝试获取实例
                T instance = (T) injector.getInstance(key);
                // One class bound under two interface keys gets a separate singleton for each key,
                // so duplicates are dropped by concrete class. Null results from failed conditions
                // are skipped.
                if (instance != null && implementations.stream().noneMatch(impl -> impl.getClass() == instance.getClass())) {
                    implementations.add(instance);
                }
            }
        }
        return implementations;
    }
}
