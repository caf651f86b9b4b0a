/*
 * Handles the admin request that enables or disables one agent for one user, forwarding the change
 * to DoraAuthConfigService together with a creator id. The creator id is taken from the agent's
 * recorded creator through AgentService and DoraUserService, and falls back to the calling user's
 * own id. All collaborators are looked up from ConversationContext when the controller is created.
 */
package com.solberix.plugin.dora.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.auth.controller.request.DoraUserAgentReachabilityUpdateRequest;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.service.DoraAuthConfigService;
import com.solberix.plugin.dora.auth.service.DoraUserService;
import com.solberix.plugin.dora.auth.service.dto.DoraUserDTO;
import com.fr.decision.webservice.Response;
import com.fr.stable.StringUtils;
import com.fr.third.springframework.web.bind.annotation.PostMapping;
import com.fr.third.springframework.web.bind.annotation.RequestBody;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

@RestController
@RequestMapping("/dora/config/auth")
public class DoraAgentAuthConfigController {

    private final DoraAuthConfigService authConfigService = ConversationContext.getBean(DoraAuthConfigService.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);
    private final DoraUserService userService = ConversationContext.getBean(DoraUserService.class);

    private final ExceptionHandler aiExceptionHandler = ConversationContext.getBean(ExceptionHandler.class);

    /**
     * The endpoint carries the PERMISSION_MANAGE_EDIT permission code.
     */
    @PostMapping("/user/agent/reachability")
    @DoraPermission(DoraPermissionCode.PERMISSION_MANAGE_EDIT)
    public Response updateUserAgentReachability(HttpServletRequest request,
                                                @RequestBody DoraUserAgentReachabilityUpdateRequest updateRequest) {
        return aiExceptionHandler.handleException(() -> {
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            String agentId = updateRequest.getAgentId();
            // creatorId stays null, and the caller's id is used instead, when agentId is empty, no
            // agent is found, the agent has no createdBy, or no user matches that name. For
            // example, an agent whose createdBy names a user with id u42 gives creatorId u42,
            // while an unknown agent id gives the caller's id.
            String creatorId = null;
            if (StringUtils.isNotEmpty(agentId)) {
                AgentBean agent = agentService.getAgentById(agentId);
                if (agent != null && StringUtils.isNotEmpty(agent.getCreatedBy())) {
                    // createdBy holds a user name, so it is looked up to get the user id that the
                    // service expects.
                    DoraUserDTO creator = userService.getUserByUserName(agent.getCreatedBy());
                    if (creator != null) {
                        creatorId = creator.getId();
                    }
                }
            }
            if (creatorId == null) {
                creatorId = userAuthority.getUserId();
            }
            // The target user comes from the body; agentId is passed on even when it is empty.
            authConfigService.updateUserAgentReachability(updateRequest.getUserId(),
                    agentId,
                    updateRequest.isEnabled(),
                    creatorId);
            return Response.success();
        }, "update user agent reachability error");
    }
}
