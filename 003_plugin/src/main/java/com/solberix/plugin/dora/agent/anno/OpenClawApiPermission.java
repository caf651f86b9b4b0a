/*
 * Method annotation, retained at runtime so reflection can read it, that tags an API with a
 * permission code, a description and the API key group it needs, READ unless set.
 */
package com.solberix.plugin.dora.agent.anno;

import com.solberix.plugin.dora.agent.bean.key.OpenClawKeyGroup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface OpenClawApiPermission {
    /**
     * 权限码。
     */
    String permissionCode();

    /**
     * 权限说明。
     */
    String description();

    /**
     * API Key 权限分组。默认只读。
     */
    OpenClawKeyGroup keyGroup() default OpenClawKeyGroup.READ;
}
