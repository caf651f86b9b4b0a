/*
 * Fixes the shared session history to hold only dashboard history rounds.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.session.SessionHistory;

public interface DashboardSessionHistory extends SessionHistory<DashboardHistoryRound> {
}
