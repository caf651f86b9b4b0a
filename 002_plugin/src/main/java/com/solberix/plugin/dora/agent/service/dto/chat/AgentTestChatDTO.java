/*
 * Bundles everything one test chat needs into a single builder-built object: the unsaved agent
 * bean, the session and query ids, the query text, parameters, uploaded files, and the caller's
 * authority and locale.
 */
package com.solberix.plugin.dora.agent.service.dto.chat;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.dto.UploadFileItemDTO;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A preview chat with an unsaved agent config.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AgentTestChatDTO {

    private AgentBean agentBean;
    private String sessionId;
    private String queryId;
    private String query;
    private Map<String, Object> parameters;
    private List<UploadFileItemDTO> files;
    private UserAuthority userAuthority;
    private Locale userLocale;
}
