/*
 * Marker subtype of the shared history snapshot, adding no members for dashboards.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.session.HistorySnapshot;

public interface DashboardHistorySnapshot extends HistorySnapshot {
}
