/*
 * Marker subtype of the shared history round, used by dashboard session histories.
 */
package com.solberix.plugin.chat.dashboard.session;

import com.solberix.plugin.ai.base.session.HistoryRound;

public interface DashboardHistoryRound extends HistoryRound {
}
