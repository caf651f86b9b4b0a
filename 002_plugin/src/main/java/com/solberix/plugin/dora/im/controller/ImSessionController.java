/*
 * Serves a single endpoint that returns the IM sessions between the current user and an agent,
 * creating them when needed. It builds the caller's authority from the request, checks access to
 * the agent, and only then calls the binding service. Errors go through the same two-branch
 * mapping as the config controller.
 */
package com.solberix.plugin.dora.im.controller;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.handler.ExceptionHandler;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.agents.AgentAuthService;
import com.solberix.plugin.dora.auth.annotation.DoraPermission;
import com.solberix.plugin.dora.im.controller.support.ImBusinessErrorResponseResolver;
import com.solberix.plugin.dora.im.exception.ImBusinessException;
import com.solberix.plugin.dora.im.exception.ImNoPermissionException;
import com.solberix.plugin.dora.im.service.ImBindingService;
import com.fr.decision.webservice.Response;
import com.fr.third.springframework.web.bind.annotation.GetMapping;
import com.fr.third.springframework.web.bind.annotation.RequestMapping;
import com.fr.third.springframework.web.bind.annotation.RequestParam;
import com.fr.third.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;

/**
 * IM 会话管理对外 API。
 * <p>
 * 提供 Bi 用户在线 IM 会话的查询和创建能力。
 * <p>
 * 路径前缀: {@code /external/api/im/session}
 */
@RestController
@RequestMapping("/external/api/im/session")
@DoraPermission
public class ImSessionController {

    /**
     * Supplies listOrCreateImSessions, the only data call made here.
     */
    private final ImBindingService bindingService;
    /**
     * Decides whether the built user authority may access the requested agent.
     */
    private final AgentAuthService agentAuthService;
    /**
     * Receives runtime exceptions that are not ImBusinessException.
     */
    private final ExceptionHandler aiExceptionHandler;
    private final ImBusinessErrorResponseResolver businessErrorResponseResolver;

    /**
     * 通过 ConversationContext 获取依赖的默认构造器。
     */
    public ImSessionController() {
        // Looks up the services once, at construction, and creates the error resolver directly.
        this(
                ConversationContext.getBean(ImBindingService.class),
                ConversationContext.getBean(AgentAuthService.class),
                ConversationContext.getBean(ExceptionHandler.class),
                new ImBusinessErrorResponseResolver()
        );
    }

    /**
     * 创建会话管理 Controller。
     *
     * @param bindingService IM 绑定核心服务
     * @param agentAuthService 智能体授权服务
     * @param aiExceptionHandler AI 异常处理器
     * @param businessErrorResponseResolver 业务错误解析器
     */
    ImSessionController(
            ImBindingService bindingService,
            AgentAuthService agentAuthService,
            ExceptionHandler aiExceptionHandler,
            ImBusinessErrorResponseResolver businessErrorResponseResolver
    ) {
        this.bindingService = bindingService;
        this.agentAuthService = agentAuthService;
        this.aiExceptionHandler = aiExceptionHandler;
        this.businessErrorResponseResolver = businessErrorResponseResolver;
    }

    /**
     * 查询或创建当前 BI 用户与 IM Agent 的会话列表。
     * <p>
     * 当前用户无权访问该智能体时返回无权限错误。
     *
     * @param agentId Dora Agent ID
     * @param request HTTP 请求（用于获取当前登录用户）
     * @return 会话列表
     */
    @GetMapping("/list")
    public Response list(@RequestParam("agentId") String agentId, HttpServletRequest request) {
        try {
            // Built inside the try, so a failure here is mapped like any other error. One
            // authority object feeds both the access check and the session call.
            UserAuthority userAuthority = UserAuthorityUtil.constructUser(request);
            // Access is checked before any session is listed or created, so a denied caller
            // triggers no creation.
            if (!agentAuthService.userAgentAccessible(userAuthority, agentId)) {
                // Thrown inside the try, so it passes through the catch blocks below instead of
                // leaving the method.
                throw new ImNoPermissionException();
            }
            // The user name comes from the constructed authority, not from a request parameter.
            return Response.ok(bindingService.listOrCreateImSessions(userAuthority.getUserName(), agentId));
        } catch (ImBusinessException e) {
            return businessErrorResponseResolver.resolve(e, null, "list im sessions failed");
        } catch (RuntimeException e) {
            // Rethrowing inside the callback passes the original exception to the shared handler
            // along with the log message.
            return aiExceptionHandler.handleException(() -> {
                throw e;
            }, "list im sessions failed");
        }
    }
}
