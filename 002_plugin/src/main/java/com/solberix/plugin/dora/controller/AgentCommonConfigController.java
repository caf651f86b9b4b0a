/*
 * Serves the shared agent settings as one GET/POST pair under /dora/config/agents/common. The read
 * gathers the public-share flag, the default avatar and the tag tree into an AgentCommonConfigDTO.
 * The write splits a save request back into those three parts and hands each part to its own
 * service. Both bodies run inside aiExceptionHandler.handleException with a fixed error message.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.avatar.AgentDefaultAvatarService;
import com.solberix.plugin.dora.agent.service.dto.AgentCommonConfigDTO;
import com.solberix.plugin.dora.agent.service.dto.AgentDefaultAvatarDTO;
import com.solberix.plugin.dora.agent.service.tag.AgentTagService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.service.DoraShareConfigService;
import com.solberix.plugin.dora.controller.request.AgentCommonConfigSaveRequest;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config/agents/common")
@DoraPermission(DoraPermissionCode.AGENT_MANAGE_READ)
public class AgentCommonConfigController {

    /**
     * Each service is looked up from ConversationContext once, when the controller instance is
     * created, and both endpoints share it.
     */
    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);
    private final DoraShareConfigService shareConfigService = ConversationContext.getBean(DoraShareConfigService.class);
    private final AgentDefaultAvatarService defaultAvatarService = ConversationContext.getBean(AgentDefaultAvatarService.class);
    private final AgentTagService agentTagService = ConversationContext.getBean(AgentTagService.class);

    @GetMapping("/settings")
    public Response getCommonSettings() {
        // getTagTree receives null as its keyword, which is the same value AgentTagController
        // forwards when no keyword parameter is sent.
        return aiExceptionHandler.handleException(() -> Response.ok(new AgentCommonConfigDTO(
                shareConfigService.isPublicShareEnabled(),
                defaultAvatarService.getDefaultAvatar(),
                agentTagService.getTagTree(null)
        )), "get agent common settings error");
    }

    /**
     * This write carries the AGENT_MANAGE_EDIT code in addition to the class-level
     * AGENT_MANAGE_READ code.
     */
    @PostMapping("/settings")
    @DoraPermission(DoraPermissionCode.AGENT_MANAGE_EDIT)
    public Response saveCommonSettings(@RequestBody AgentCommonConfigSaveRequest request, HttpServletRequest httpRequest) {
        return aiExceptionHandler.handleException(() -> {
            // All three parts are checked before any write, so a body that lacks the avatar or the
            // tag tree throws without touching the share flag, and the exception goes to
            // handleException.
            if (request == null || request.getDefaultAvatar() == null || request.getTagTree() == null) {
                throw new IllegalArgumentException("request body cannot be empty");
            }

            shareConfigService.setPublicShareEnabled(request.isPublicShareEnabled());
            // The avatar service gets a new AgentDefaultAvatarDTO that is built only from the mode
            // and the avatar of the request's avatar part.
            AgentDefaultAvatarDTO dto = new AgentDefaultAvatarDTO(request.getDefaultAvatar().getMode(), request.getDefaultAvatar().getAvatar());
            defaultAvatarService.saveDefaultAvatar(dto);
            // The request's tag tree goes to replaceTagTree together with the caller's
            // UserAuthority, which is built from the servlet request.
            agentTagService.replaceTagTree(request.getTagTree(), UserAuthorityUtil.constructUser(httpRequest));
            return Response.success();
        }, "save agent common settings error");
    }

}
