/*
 * Pairs an entry id with a dashboard id; the Lombok all-args constructor takes them in field
 * order, entryId first and then dashboardId.
 */
package com.solberix.plugin.chat.dashboard.dto.report;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineDashboardSelectDTO {

    private String entryId;
    private String dashboardId;
}
