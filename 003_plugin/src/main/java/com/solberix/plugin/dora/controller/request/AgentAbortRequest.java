/*
 * Lombok-generated data holder carrying three string identifiers for an abort request.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class AgentAbortRequest {
    private String sessionId;
    private String queryId;
    private String runId;
}
