package com.solberix.plugin.chat.dashboard.service;

import com.solberix.common.api.cell.user.authority.UserAuthority;

/**
 * Records queries by user and query id; errors are attached afterwards by query id.
 */
public interface DashboardMonitorService {
    void save(String query, long queryTime, String userId, String queryId);

    void updateError(String queryId, String errorCode, String errorDetail, UserAuthority userAuthority);
}
