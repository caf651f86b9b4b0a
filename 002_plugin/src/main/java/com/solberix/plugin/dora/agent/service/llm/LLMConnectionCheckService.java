/*
 * Contract for running an LLM connection check as a server-sent event stream. The caller passes
 * the config, whether it is persisted or a draft, the check stage, the user's authority and an
 * audit command, and gets back an emitter to return to the client.
 */
package com.solberix.plugin.dora.agent.service.llm;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.dora.agent.bean.LLMConfigBean;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeLlmCheckStage;
import com.fr.third.springframework.web.servlet.mvc.method.annotation.SseEmitter;

public interface LLMConnectionCheckService {
    SseEmitter streamCheck(LLMConfigBean requestedConfig,
                           LLMConfigSource configSource,
                           AgentCoreBridgeLlmCheckStage stage,
                           UserAuthority userAuthority,
                           AuditCommand auditCommand);
}
