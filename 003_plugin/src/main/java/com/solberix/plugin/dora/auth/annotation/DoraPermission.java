/*
 * A runtime-retained annotation for classes or methods that declares the permission codes a
 * request needs, how they combine, the auth source and the token location. Writing it bare gives
 * AGENT_USE_READ, AND, WEB, required, no login-first redirect and a header token.
 */
package com.solberix.plugin.dora.auth.annotation;

import com.solberix.plugin.dora.auth.enums.DoraAuthSource;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.fr.decision.webservice.v10.login.TokenResource;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 功能权限注解
 * <p>
 * 进行服务端拦截, 防止用户绕过 UI 禁用功能
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DoraPermission {

    DoraPermissionCode[] value() default DoraPermissionCode.AGENT_USE_READ;

    DoraPermissionStrategy strategy() default DoraPermissionStrategy.AND;

    DoraAuthSource authSource() default DoraAuthSource.WEB;

    boolean required() default true;

    boolean loginCheckAndRedirectFirst() default false;

    TokenResource tokenResource() default TokenResource.HEADER;
}
