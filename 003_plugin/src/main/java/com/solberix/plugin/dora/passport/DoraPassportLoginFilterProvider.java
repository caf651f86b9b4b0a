/*
 * Platform request-filter provider that hands every request to a login filter, which
 * DoraPassportExtensionResolver picks once, at construction.
 */
package com.solberix.plugin.dora.passport;

import com.fr.decision.fun.impl.AbstractEmbedRequestFilterProvider;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Passport 登录过滤器代理
 * <p>
 * 由 {@link DoraPassportExtensionResolver#createLoginFilter()} 创建
 * 根据下列优先级选择：
 * 1. 外部 Passport 实现（{@link com.solberix.plugin.dora.passport.extension.ConfiguredPassportLoginFilter}）
 * 2. 内置默认实现（{@link DefaultPassportLoginFilter}）
 *
 */
public class DoraPassportLoginFilterProvider extends AbstractEmbedRequestFilterProvider {

    /**
     * Final, so the choice holds for this provider's lifetime; a Passport module that appears
     * later is not picked up until a new provider is created.
     */
    private final PassportLoginFilter delegate;

    public DoraPassportLoginFilterProvider() {
        this.delegate = DoraPassportExtensionResolver.createLoginFilter();
    }

    @Override
    public void doFilter(HttpServletRequest req, HttpServletResponse res,
                         FilterChain filterChain) throws ServletException, IOException {
        // The delegate decides whether the chain continues.
        this.delegate.doFilter(req, res, filterChain);
    }
}
