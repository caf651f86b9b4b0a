/*
 * Pass-through login filter: it hands every request unchanged to the next filter.
 */
package com.solberix.plugin.dora.passport;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 无 Passport 模块时的默认登录过滤器
 *
 */
public class DefaultPassportLoginFilter implements PassportLoginFilter {

    /**
     * The chain call is required; without it the request would stop here and never reach later
     * filters or the servlet.
     */
    @Override
    public void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        filterChain.doFilter(request, response);
    }
}
