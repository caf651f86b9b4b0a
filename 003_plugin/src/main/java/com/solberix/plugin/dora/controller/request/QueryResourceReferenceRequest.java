/*
 * Carries a session ID and a query ID; neither field is validated.
 */
package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class QueryResourceReferenceRequest {
    private String sessionId;
    private String queryId;
}
