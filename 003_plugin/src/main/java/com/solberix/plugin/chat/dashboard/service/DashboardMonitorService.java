package com.solberix.plugin.chat.dashboard.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Records requests by session and request id; errors are attached afterwards.
 */
public interface DashboardMonitorService {
    void save(String query, long queryTime, String userId, String queryId);

    void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority);
}
