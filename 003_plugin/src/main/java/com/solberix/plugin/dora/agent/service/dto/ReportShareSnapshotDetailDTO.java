/*
 * Pairs a report snapshot with a share id.
 */
package com.solberix.plugin.dora.agent.service.dto;

import lombok.Data;

@Data
public class ReportShareSnapshotDetailDTO {
    private String shareId;
    private String reportSnapshot;
}
