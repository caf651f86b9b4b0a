package com.solberix.plugin.dora.controller.request;

import lombok.Data;

@Data
public class AgentHistoryRequest {
    private String agentId;
    private String sessionId;
    /**
     * Page size for paged history; with beforeSeq null too, the whole history is returned.
     */
    private Integer limit;
    /**
     * Only messages before this point are returned.
     */
    private Long beforeSeq;
}
