/*
 * Finds every class that carries a given annotation under a base package, as seen by a given
 * class's loader, and loads each match through that same loader. The short overload scans the
 * origin class's own package, subpackages included.
 */
package com.solberix.plugin.conversation.util;

import com.fr.third.springframework.beans.factory.config.BeanDefinition;
import com.fr.third.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import com.fr.third.springframework.core.env.StandardEnvironment;
import com.fr.third.springframework.core.io.DefaultResourceLoader;
import com.fr.third.springframework.core.type.filter.AnnotationTypeFilter;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

public class ConversationClassesScanner {

    public static Set<Class<?>> getClassesWithAnnotation(Class<?> originClass, Class<? extends Annotation> annotationType) {
        return getClassesWithAnnotation(originClass, annotationType, originClass.getPackage().getName());
    }


    public static Set<Class<?>> getClassesWithAnnotation(Class<?> originClass, Class<? extends Annotation> annotationType, String basePackage) {
        ClassLoader classLoader = originClass.getClassLoader();
        // Passing false turns off Spring's default component filters, so the annotation filter
        // added below is the only include rule; as in Spring, only concrete, independent classes
        // are kept.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.setEnvironment(new StandardEnvironment());
        // Reading resources through the origin class's loader lets the scan see the classes that
        // this loader can reach.
        scanner.setResourceLoader(new DefaultResourceLoader(classLoader));
        scanner.addIncludeFilter(new AnnotationTypeFilter(annotationType));

        // 扫描指定包
        Set<BeanDefinition> candidates = scanner.findCandidateComponents(basePackage);
        Set<Class<?>> annotatedClasses = new HashSet<>();

        // 遍历扫描到的类
        for (BeanDefinition candidate : candidates) {
            try {
                // If one scanned name fails to load, the whole scan stops with a RuntimeException
                // that wraps the ClassNotFoundException.
                Class<?> clazz = classLoader.loadClass(candidate.getBeanClassName());
                annotatedClasses.add(clazz);
            } catch (ClassNotFoundException e) {
                // 处理异常
                throw new RuntimeException(e);
            }
        }
        return annotatedClasses;
    }
}
