/*
 * Decides whether a user may call a conversation HTTP endpoint, from the ConversationVisitRefer
 * annotation on that endpoint. checkAuthority checks each refer string, and the results are joined
 * with OR or AND as the annotation's strategy says. The plain QA type also passes when the Dora
 * authorization service grants the agent-use read permission. Both services are looked up from
 * ConversationContext once, when the instance is built.
 */
package com.solberix.plugin.conversation.auth;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.solberix.plugin.dora.auth.enums.DoraPermissionCode;
import com.solberix.plugin.dora.auth.enums.DoraPermissionStrategy;
import com.solberix.plugin.dora.auth.service.DoraAuthorizationService;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.stable.StringUtils;

import java.util.stream.Stream;

@AutoBind
public class FineConversationHttpAuthService implements ConversationHttpAuthService {

    /**
     * These are resolved when the instance is constructed, so ConversationContext must already
     * hold both beans by then.
     */
    private final ConversationAuthService conversationAuthService = ConversationContext.getBean(ConversationAuthService.class);
    private final DoraAuthorizationService authorizationService = ConversationContext.getBean(DoraAuthorizationService.class);

    @Override
    public boolean hasAuth(UserAuthority userAuthority, ConversationVisitRefer anAnnotation) {
        return hasAuth0(userAuthority, anAnnotation);
    }

    private boolean hasAuthDoraUserAuth(UserAuthority userAuthority) {
        // The array holds one code and the strategy is AND, so the result is whether the user
        // holds AGENT_USE_READ.
        return authorizationService.hasPermission(userAuthority, new DoraPermissionCode[]{DoraPermissionCode.AGENT_USE_READ}, DoraPermissionStrategy.AND);
    }

    private boolean hasAuth0(UserAuthority userAuthority, ConversationVisitRefer anAnnotation) {
        // An endpoint without the annotation has no conversation restriction and is always
        // allowed.
        if (anAnnotation == null) {
            return true;
        }
        String[] refer = anAnnotation.refer();
        VisitReferStrategy strategy = anAnnotation.strategy();
        // Under OR, one granted type is enough and the stream stops at the first match; any other
        // strategy goes to allMatch. An empty refer array gives false under OR and true under AND.
        if (strategy == VisitReferStrategy.OR) {
            return Stream.of(refer).anyMatch(authType -> checkAuthority(authType, userAuthority));
        }
        return Stream.of(refer).allMatch(authType -> checkAuthority(authType, userAuthority));
    }

    private boolean checkAuthority(String authType, UserAuthority userAuthority) {
        if (StringUtils.equals(authType, "plugin-bi-intelligent-qa")) {
            return hasAuthDoraUserAuth(userAuthority) || conversationAuthService.hasQaAuthority(userAuthority);
        }
        if (StringUtils.equals(authType, "plugin-bi-intelligent-qa-config")) {
            return conversationAuthService.hasQaConfigAuthority(userAuthority);
        }
        if (StringUtils.equals(authType, "plugin-bi-ai-assistant-config")) {
            return conversationAuthService.hasAIAssistantConfigAuth(userAuthority);
        }
        // An unknown type string throws instead of denying, so each new refer value has to be
        // handled above.
        throw new IllegalArgumentException("Unsupported auth type: " + authType);
    }
}
