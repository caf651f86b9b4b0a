/*
 * Guards the conversation HTTP endpoints. accept selects requests whose path info starts with one
 * of four prefixes, and preHandle then lets them through only after the conversation service has
 * started and the caller holds the visit right derived from the HTTP method and path. A refused
 * request gets an error Response serialized into the body and false is returned. true lets it
 * continue.
 */
package com.solberix.plugin.conversation.prehandle;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.auth.ConversationHttpAuthContext;
import com.solberix.plugin.conversation.auth.ConversationHttpAuthService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.trigger.ConversationStarter;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConversationRequestPreHandleProvider extends AbstractRequestPreHandleProvider {

    /**
     * Looked up from ConversationContext once, when the provider is constructed.
     */
    private final ConversationHttpAuthService authService = ConversationContext.getBean(ConversationHttpAuthService.class);

    private static final Set<String> CONVERSATION_PATH_PATTERN = Stream.of(
            "/ai/conversation",
            "/ai/config",
            "/ai/dc",
            "/ai/subject"
    ).collect(Collectors.toSet());

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        String pathInfo = httpServletRequest.getPathInfo();
        // Requests without path info are never accepted. Otherwise a plain prefix test decides,
        // for example /ai/subject/list matches /ai/subject.
        return pathInfo != null && CONVERSATION_PATH_PATTERN.stream().anyMatch(pathInfo::startsWith);
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // The startup check runs first, so no user is constructed or authorized while the service
        // is still starting.
        if (!ConversationStarter.conversationStarted()) {
            try {
                // The charset header is set before getWriter, since a servlet writer picks its
                // encoding when obtained and the message contains non-ASCII text.
                httpServletResponse.setHeader("Content-Type", "text/html;charset=utf-8");
                httpServletResponse
                        .getWriter()
                        .write(ConversationMapper.write(Response.error("00000", "智能问答尚未启动成功，请稍候...")));
                return false;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineChatBI] request preHandle error", e);
                // Failures while writing the refusal are logged and rethrown unchecked, since
                // preHandle declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        String pathInfo = httpServletRequest.getPathInfo();
        String method = httpServletRequest.getMethod();
        // The required visit right is looked up from the method and path info, and hasAuth checks
        // it against the user built from the request.
        if (!authService.hasAuth(userAuthority, ConversationHttpAuthContext.INSTANCE.getConversationVisitRefer(method, pathInfo))) {
            try {
                httpServletResponse.setHeader("Content-Type", "text/html;charset=utf-8");
                httpServletResponse
                        .getWriter()
                        .write(ConversationMapper.write(Response.error("21300004", "没有权限")));
                return false;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineChatBI] request preHandle error", e);
                throw new RuntimeException(e);
            }
        }
        // Reached only when both the startup and the authority checks pass.
        return true;
    }
}
