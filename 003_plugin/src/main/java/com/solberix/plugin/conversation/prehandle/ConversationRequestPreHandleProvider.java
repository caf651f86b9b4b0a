/*
 * Gates conversation API requests before they reach their handlers. `accept` picks requests whose
 * path info starts with one of five prefixes. `preHandle` then rejects such a request when the
 * conversation feature has not started, or when the user lacks the permission looked up from the
 * HTTP method and path. A rejection writes a serialized error `Response` with a localized message
 * and returns false. A pass returns true with nothing written to the response.
 */
package com.solberix.plugin.conversation.prehandle;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.plugin.conversation.auth.ConversationHttpAuthContext;
import com.solberix.plugin.conversation.auth.ConversationHttpAuthService;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.i18n.config.ConversationLanguageConfig;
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

/**
 * @description:对话api 前置授权
 */
public class ConversationRequestPreHandleProvider extends AbstractRequestPreHandleProvider {
    /**
     * Resolved from `ConversationContext` once per provider instance, when the instance is
     * constructed.
     */
    private final ConversationHttpAuthService authService = ConversationContext.getBean(ConversationHttpAuthService.class);
    /**
     * Matching is by prefix, not exact path: "/ai/configuration" is also accepted because it
     * starts with "/ai/config".
     */
    private static final Set<String> CONVERSATION_PATH_PATTERN = Stream.of("/ai/conversation",
            "/ai/config",
            "/ai/dc",
            "/ai/subject",
            "/ai/model/config").collect(Collectors.toSet());

    @Override
    public boolean accept(HttpServletRequest httpServletRequest) {
        String pathInfo = httpServletRequest.getPathInfo();
        // A request with no path info is never accepted, which also keeps `startsWith` from being
        // called on null.
        return pathInfo != null && CONVERSATION_PATH_PATTERN.stream().anyMatch(pathInfo::startsWith);
    }

    @Override
    public boolean preHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        // The startup check runs before any user lookup, so while the feature is starting every
        // matching request gets code "00000" regardless of who sends it.
        if (!ConversationStarter.conversationStarted()) {
            writeResponse(httpServletResponse, Response.error("00000", getI18NText("Fine-Plugin-ChatBI_Start_Failed_Please_Wait")));
            return false;
        }
        UserAuthority userAuthority = UserAuthorityUtil.constructUser(httpServletRequest);
        String pathInfo = httpServletRequest.getPathInfo();
        String method = httpServletRequest.getMethod();
        // The required permission comes from both the method and the path info; a denial answers
        // with code "21300004".
        if (!authService.hasAuth(userAuthority, ConversationHttpAuthContext.INSTANCE.getConversationVisitRefer(method, pathInfo))) {
            writeResponse(httpServletResponse, Response.error("21300004", getI18NText("Fine-Plugin-ChatBI_Error_NoPermission")));
            return false;
        }
        return true;
    }


    private String getI18NText(String key) {
        // Messages use the plugin's configured default language, not the locale of the request.
        return ProviderFactory.INSTANCE.getInternationalProvider().getLocalText(ConversationLanguageConfig.getInstance().getDefaultLanguageLocale(), key);
    }

    private void writeResponse(HttpServletResponse httpServletResponse, Response response) {
        try {
            // The body is the mapper's serialization of `Response`, written under an HTML content
            // type with UTF-8.
            httpServletResponse.setHeader("Content-Type", "text/html;charset=utf-8");
            httpServletResponse.getWriter().write(ConversationMapper.write(response));

        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineChatBI] request preHandle error", e);
            // Write failures are logged and rethrown unchecked, so the caller never gets a false
            // return after a failed write.
            throw new RuntimeException(e);
        }
    }
}
