/*
 * Declares the lifecycle of chat dashboard sessions keyed by session id: open with a user's
 * authority, look up, and close.
 */
package com.solberix.plugin.chat.dashboard.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.session.ChatDashboardSession;

public interface DashboardSessionService {
    
    ChatDashboardSession openSession(String sessionId, UserAuthority userAuthority);
    
    void closeSession(String sessionId);
    
    ChatDashboardSession getSession(String sessionId);
}
