package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * One user turn sent to a published agent. lastEventId resumes an interrupted stream; the
 * Last-Event-ID header is used when it is blank.
 */
@Data
public class AgentChatRequest {
    private String agentId;
    private String sessionId;
    private String queryId;
    private String runId;
    private String lastEventId;
    private String query;
    private Map<String, Object> parameters;
    private List<UploadFileItemDTO> files;
}
