/*
 * Finds classes carrying a given annotation by scanning a base package on the classpath seen by a
 * reference class's loader, then loading each candidate through that same loader. The shorter
 * overload scans the reference class's own package and its subpackages.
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
        // 创建 ClassPathScanningCandidateComponentProvider 实例
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        // The provider is built with default filters off, so only the annotation filter added
        // below selects candidates. Resources resolve through the reference class's loader, so
        // classes visible only to that loader are found.
        scanner.setEnvironment(new StandardEnvironment());
        scanner.setResourceLoader(new DefaultResourceLoader(classLoader));

        // 添加过滤器，使其只查找带有特定注解的类
        scanner.addIncludeFilter(new AnnotationTypeFilter((Class<? extends Annotation>) annotationType));

        // 扫描指定的基包下的类
        Set<BeanDefinition> candidates = scanner.findCandidateComponents(basePackage);

        // 将扫描结果转为 Class 列表
        Set<Class<?>> annotatedClasses = new HashSet<>();
        for (BeanDefinition candidate : candidates) {
            try {
                // 加载类并添加到列表中
                Class<?> clazz = classLoader.loadClass(candidate.getBeanClassName());
                annotatedClasses.add(clazz);
            } catch (ClassNotFoundException e) {
                // A candidate that cannot be loaded aborts the whole scan.
                throw new RuntimeException(e);
            }
        }
        return annotatedClasses;
    }
}
