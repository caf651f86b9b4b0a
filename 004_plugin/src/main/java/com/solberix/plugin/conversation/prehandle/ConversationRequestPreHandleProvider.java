/*
 * Intercepts requests whose path info starts with one of the conversation prefixes and, until the
 * conversation feature reports it has started, answers them itself with a serialized error
 * response instead of letting them go on. accept picks the requests to check, and preHandle then
 * decides whether each one continues.
 */
package com.solberix.plugin.conversation.prehandle;

import com.solberix.plugin.conversation.trigger.ConversationStarter;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.fr.decision.fun.impl.AbstractRequestPreHandleProvider;
import com.fr.decision.webservice.Response;
import com.fr.log.FineLoggerFactory;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConversationRequestPreHandleProvider extends AbstractRequestPreHandleProvider {

    private static final Set<String> CONVERSATION_PATH_PATTERN =
        Stream.of("/ai/conversation", "/ai/config", "/ai/dc", "/ai/subject")
            .collect(Collectors.toSet());

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        String pathInfo = httpServletRequest.getPathInfo();
        // A request with no path info after the servlet path never matches.
        if (pathInfo == null) {
            return false;
        }
        // This is a prefix test, so "/ai/configuration" or "/ai/dc/list" also match "/ai/config"
        // and "/ai/dc".
        return CONVERSATION_PATH_PATTERN.stream().anyMatch(pathInfo::startsWith);
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        if (!ConversationStarter.conversationStarted()) {
            try {
                httpServletResponse.setHeader("Content-Type", "text/html;charset=utf-8");
                httpServletResponse.getWriter()
                    .write(ConversationMapper.write(Response.error("00000", "智能问答尚未启动成功，请稍候...")));
                // Returning false ends handling here, once the error body is written.
                return false;
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[FineChatBI] request preHandle error", e);
                // A failure to write the response is logged and then rethrown unchecked, so the
                // request is not passed on.
                throw new RuntimeException(e);
            }
        }
        return true;
    }
}
