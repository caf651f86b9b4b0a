package com.solberix.plugin.dora.controller.request.monitor;

import lombok.Data;

/**
 * Time period chosen on the agent monitor dashboard. For CUSTOM, startDate and endDate are
 * yyyy-MM-dd days, both inclusive.
 */
@Data
public class AgentDashboardPeriod {

    private PeriodType type;
    private String startDate;
    private String endDate;

    public enum PeriodType {
        ALL,
        TODAY,
        YESTERDAY,
        LAST_7_DAYS,
        CUSTOM
    }
}
