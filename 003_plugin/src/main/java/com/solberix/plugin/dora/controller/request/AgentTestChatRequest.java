/*
 * Carries the turn's session, query id, text, parameters and uploaded files along with the
 * configuration.
 */
package com.solberix.plugin.dora.controller.request;

import com.solberix.plugin.dora.agent.service.dto.AgentConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * A preview turn run against an unsaved agent configuration.
 */
@Data
public class AgentTestChatRequest {
    /**
     * The whole agent configuration under test, sent in place of a saved agent id.
     */
    private AgentConfigDTO agentConfig;
    private String sessionId;
    private String queryId;
    private String query;
    private Map<String, Object> parameters;
    private List<UploadFileItemDTO> files;
}
