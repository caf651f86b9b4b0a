/*
 * Pairs a report snapshot with its session, query and report ids.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class ReportShareSnapshotDataDTO {
    private String sessionId;
    private String queryId;
    private String reportId;
    private String reportSnapshot;
}
