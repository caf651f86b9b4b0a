/*
 * Request body holding a single period value, used as the common period for the whole overview.
 */
package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

@Data
public class AgentDashboardOverviewRequest {

    private AgentDashboardPeriod commonPeriod;
}
