package com.solberix.plugin.dora.controller.request.datacenter;

import lombok.Data;

import java.util.List;

/**
 * Body of adding dashboards to the data center.
 */
@Data
public class AddDashboardRequest {

    private List<DashboardEntry> entries;
    private String scope;
    private String parentId;

    /**
     * One dashboard to add.
     */
    @Data
    public static class DashboardEntry {
        private String entryId;
        private String reportId;
        private String reportName;
    }
}
