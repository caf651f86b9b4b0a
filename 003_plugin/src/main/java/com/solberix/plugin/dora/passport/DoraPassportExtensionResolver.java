/*
 * Chooses between built-in fallbacks and the Passport module's classes. Each public method asks
 * DoraPassportExtensionSupport whether a marker class can be loaded. If it cannot, the method
 * returns an empty controller list, DefaultPassportLoginFilter or DefaultPassportLogoutAction.
 * Otherwise it returns DoraPassportControllerProviders' controllers, ConfiguredPassportLoginFilter
 * or ConfiguredPassportLogoutAction, and it logs which path it took. The check runs again on every
 * call and is not cached.
 */
package com.solberix.plugin.dora.passport;

import com.solberix.plugin.dora.passport.extension.ConfiguredPassportLoginFilter;
import com.solberix.plugin.dora.passport.extension.ConfiguredPassportLogoutAction;
import com.solberix.plugin.dora.passport.support.DoraPassportControllerProviders;
import com.fr.log.FineLoggerFactory;

import java.util.Collections;
import java.util.List;

/**
 * Passport 扩展解析器
 * <p>
 * 负责判断外部 Passport 模块是否存在
 * 并据此决定使用外部的还是内置的默认实现
 *
 */
public final class DoraPassportExtensionResolver {

    private static final String PASSPORT_MODULE_MARKER =
            "com.solberix.plugin.dora.passport.support.DoraPassportConstants";

    /**
     * Private constructor, since only the static methods are used.
     */
    private DoraPassportExtensionResolver() {
    }

    /**
     * 返回需要注册的 Control 列表。
     *
     * @return Control 列表
     */
    public static List<Class<?>> controllers() {
        // The empty list returned here is immutable, so callers must not add to it.
        if (usingDefaultPassport()) {
            FineLoggerFactory.getLogger().info("passport module not found, use empty controller registry");
            return Collections.emptyList();
        }
        List<Class<?>> controllers = DoraPassportControllerProviders.controllers();
        FineLoggerFactory.getLogger().info("passport module found, register {} controllers", controllers.size());
        return controllers;
    }

    /**
     * 返回需要注册的登录过滤器。
     *
     * @return 登录过滤器
     */
    public static PassportLoginFilter createLoginFilter() {
        // A new instance is created on each call; DoraPassportLoginFilterProvider calls this once
        // in its constructor and keeps the result.
        if (usingDefaultPassport()) {
            FineLoggerFactory.getLogger().info("passport module not found, use default login filter");
            return new DefaultPassportLoginFilter();
        }

        FineLoggerFactory.getLogger().info("passport module found, use configured login filter");
        return new ConfiguredPassportLoginFilter();
    }

    /**
     * 返回登出处理的委托实现。
     *
     * @return 登出处理委托实例
     */
    public static PassportLogoutAction createLogoutDelegate() {
        if (usingDefaultPassport()) {
            FineLoggerFactory.getLogger().info("passport module not found, use default logout action");
            return new DefaultPassportLogoutAction();
        }

        FineLoggerFactory.getLogger().info("passport module found, use configured logout action");
        return new ConfiguredPassportLogoutAction();
    }

    /**
     * 检测是否使用默认 Passport 实现
     *
     * @return true 表示使用默认实现
     */
    private static boolean usingDefaultPassport() {
        return DoraPassportExtensionSupport.usingDefaultPassport();
    }
}
