/*
 * Holds the dashboard preload data and the searching user's profile together for one search. Both
 * start null.
 */
package com.solberix.plugin.dora.agent.service.skill.dashboardsearch;

import com.solberix.plugin.chat.dashboard.session.DashboardPreloadData;
import com.solberix.plugin.chat.dashboard.session.FineSearchingUserProfile;
import lombok.Data;

@Data
public class DashboardSearchContext {

    private DashboardPreloadData preloadData;

    private FineSearchingUserProfile userProfile;
}
