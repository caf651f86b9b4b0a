/*
 * Extends the shared chat session contract for dashboard chats. It narrows the history type and
 * adds the searching user's profile, the preloaded dashboard data and a close step.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.session.ChatSession;
import com.solberix.plugin.chat.dashboard.api.searching.user.SearchingUserProfile;

public interface ChatDashboardSession extends ChatSession {
    /**
     * 获取会话历史
     *
     * @return 会话历史
     */
    @Override
    DashboardSessionHistory getSessionHistory();

    /**
     * 获取用户资料
     *
     * @return 用户资料
     */
    SearchingUserProfile getUserProfile();

    /**
     * 获取仪表盘预加载数据
     *
     * @return 仪表盘预加载数据
     */
    DashboardPreloadData getDashboardPreloadData();

    /**
     * 关闭会话
     */
    void close();
}
