/*
 * Serves one login-protected GET endpoint under /dora/config/limit that returns the agent count
 * limit as a Response, delegating the lookup to an AgentService taken from ConversationContext.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.dto.AgentCountLimitDTO;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.fr.decision.webservice.Response;
import com.fr.decision.webservice.annotation.LoginStatusChecker;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

/**
 * Agent 数量限制控制器
 * <p>
 * 提供 Agent 数量限制的查询接口
 */
@RestController
@RequestMapping("/dora/config/limit")
@LoginStatusChecker
@DoraPermission
public class AgentLimitController {

    /**
     * Looked up once when the controller instance is created, so ConversationContext must already
     * be able to supply an AgentService at that point.
     */
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    /**
     * 查询 Agent 数量限制信息
     *
     * @return Response 包装的 AgentCountLimitDTO 对象
     */
    @GetMapping("/agent/count")
    public Response getAgentCountLimit() {
        // The DTO is returned as given, without checks or changes.
        AgentCountLimitDTO dto = agentService.getAgentCountLimit();
        return Response.ok(dto);
    }
}
