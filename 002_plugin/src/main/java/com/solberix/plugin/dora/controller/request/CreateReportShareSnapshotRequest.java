/*
 * Body naming the session, query and agent of a report share snapshot.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class CreateReportShareSnapshotRequest {

    private String sessionId;

    private String queryId;

    private String agentId;
}
