package com.solberix.plugin.dora.agent.service.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dora平台资源服务接口
 * 定义获取Dora平台视图的方法
 */
public interface DoraPlatformResourceService {
    
    /**
     * 获取Dora平台视图页面内容
     *
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     * @return 平台视图页面的HTML内容
     */
    String getPlatformView(HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取分析问答视图页面内容
     *
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     * @return 问答页面的HTML内容
     */
    String getChatView(HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取探索视图页面内容
     *
     * @param request HTTP请求对象
     * @param response HTTP响应对象
     * @return 探索页面的HTML内容
     */
    String getExploreView(HttpServletRequest request, HttpServletResponse response);

    /**
     * 获取分享聊天页面内容。
     * <p>
     * 请求者已通过登录鉴权时按登录用户信息渲染，未登录时使用匿名身份渲染。
     *
     * @param request  HTTP请求对象
     * @param response HTTP响应对象
     * @return 分享聊天页面的HTML内容
     */
    String getShareChatView(HttpServletRequest request, HttpServletResponse response);
}
