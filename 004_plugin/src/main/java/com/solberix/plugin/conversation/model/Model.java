/*
 * Runtime-visible type annotation that lists the names under which ModelUtils registers a class as
 * a Jackson subtype.
 */
package com.solberix.plugin.conversation.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Model {
    // 注册时使用的类型识别码，用于json序列化时区分具体对象，不必暴露具体类名
    String[] value();
}
