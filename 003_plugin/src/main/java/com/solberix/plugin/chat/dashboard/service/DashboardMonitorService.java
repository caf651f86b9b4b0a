package com.solberix.plugin.chat.dashboard.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Records requests by session and request id; errors are attached afterwards.
 */
public interface DashboardMonitorService {
    void save(String userId, long timestamp, String sessionId, String requestId);

    void updateError(String requestId, String sessionId, String errMsg, UserAuthority userAuthority);
}
