package com.solberix.plugin.dora.passport;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Passport 登录过滤器接口
 * <p>
 * 由外部 Passport 模块提供时使用配置实现
 * 当 Passport 模块不存在时使用内置默认实现
 *
 */
public interface PassportLoginFilter {

    /**
     * 处理登录过滤逻辑。
     *
     * @param request     HTTP 请求
     * @param response    HTTP 响应
     * @param filterChain 过滤器链
     */
    void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException;

}
