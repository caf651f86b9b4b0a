/*
 * Serves the agent tag tree at /dora/config/agents/tags/tree under the AGENT_MANAGE_READ code. It
 * passes an optional keyword to AgentTagService.getTagTree and wraps the call in
 * aiExceptionHandler.handleException.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.dora.agent.service.tag.AgentTagService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/dora/config/agents")
@DoraPermission(DoraPermissionCode.AGENT_MANAGE_READ)
public class AgentTagController {

    private final AgentTagService agentTagService = ConversationContext.getBean(AgentTagService.class);
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    @GetMapping("/tags/tree")
    public Response getTagTree(@RequestParam(required = false) String keyword) {
        // When the keyword parameter is absent, it arrives as null and is forwarded unchanged,
        // which matches the value AgentCommonConfigController passes when it puts the tree in its
        // settings response.
        return aiExceptionHandler.handleException(() -> Response.ok(agentTagService.getTagTree(keyword)), "get agent tag tree failed");
    }

}
