package com.solberix.plugin.dora.agent.service.integration;

import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentInterruptRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentSummaryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAgentUpsertRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawAvailableSkillDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawChatRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawEditableAgentDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawHistoryDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawLlmConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawPublishAgentRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawPublishAgentResultDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawRequestContextDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionHistoryRequestDTO;
import com.solberix.plugin.dora.agent.service.dto.chat.OpenClawSessionItemDTO;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

import java.util.List;

/**
 * Bridge between OpenClaw requests and Dora agents. chatSse writes its output to the given
 * SseEmitter rather than returning it. createAgentDraft and saveEditableAgent share one request
 * type but are separate operations. publishAgent is the only method that returns a publish result.
 * listSessions takes the channel type and published agent explicitly and reads the external user
 * from context.
 */
public interface OpenClawAgentIntegrationService {

    void chatSse(OpenClawChatRequestDTO request, SseEmitter sseEmitter);

    void interrupt(OpenClawAgentInterruptRequestDTO request);

    List<OpenClawAgentSummaryDTO> listAgents();

    OpenClawAgentDetailDTO getPublishedAgent(String agentId);

    OpenClawEditableAgentDTO getEditableAgent(String agentId);

    OpenClawEditableAgentDTO createAgentDraft(OpenClawAgentUpsertRequestDTO agentConfig, OpenClawRequestContextDTO context);

    OpenClawEditableAgentDTO saveEditableAgent(OpenClawAgentUpsertRequestDTO agentConfig, OpenClawRequestContextDTO context);

    OpenClawPublishAgentResultDTO publishAgent(OpenClawPublishAgentRequestDTO request);

    List<OpenClawAvailableSkillDTO> listSkills();

    List<OpenClawLlmConfigDTO> listLLMConfigs();

    List<OpenClawSessionItemDTO> listSessions(String channelType, String publishedAgentId, OpenClawRequestContextDTO context);

    OpenClawHistoryDTO getSessionHistory(OpenClawSessionHistoryRequestDTO request);
}
