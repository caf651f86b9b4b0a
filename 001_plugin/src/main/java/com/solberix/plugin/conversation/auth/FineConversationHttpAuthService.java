/*
 * Checks a ConversationVisitRefer against a user's authorities by mapping each named authority
 * type to a ConversationAuthService check. The answers are combined with OR, or with AND for any
 * other strategy. The service bean is fetched once in the constructor.
 */
package com.solberix.plugin.conversation.auth;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.annotation.ConversationVisitRefer;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationAuthService;
import com.fr.decision.webservice.annotation.VisitReferStrategy;
import com.fr.stable.StringUtils;

import java.util.stream.Stream;

@AutoBind
public class FineConversationHttpAuthService implements ConversationHttpAuthService {

    private final ConversationAuthService conversationAuthService;

    public FineConversationHttpAuthService() {
        this.conversationAuthService = ConversationContext.getBean(ConversationAuthService.class);
    }

    @Override
    public boolean hasAuth(UserAuthority userAuthority, ConversationVisitRefer visitRefer) {
        // No refer means the endpoint is unguarded, so access is granted.
        if (visitRefer == null) {
            return true;
        }
        String[] refer = visitRefer.refer();
        VisitReferStrategy strategy = visitRefer.strategy();
        // Both streams short-circuit, so later types may go unchecked; an empty refer array denies
        // under OR and grants under AND.
        if (strategy == VisitReferStrategy.OR) {
            return Stream.of(refer).anyMatch(authType -> checkAuthority(authType, userAuthority));
        } else {
            return Stream.of(refer).allMatch(authType -> checkAuthority(authType, userAuthority));
        }
    }

    /**
     * Only three type strings are known; any other throws IllegalArgumentException out of hasAuth
     * unless short-circuiting stopped before reaching it.
     */
    private boolean checkAuthority(String authType, UserAuthority userAuthority) {
        if (StringUtils.equals(authType, "plugin-bi-intelligent-qa")) {
            return this.conversationAuthService.hasQaAuthority(userAuthority);
        } else if (StringUtils.equals(authType, "plugin-bi-intelligent-qa-config")) {
            return this.conversationAuthService.hasQaConfigAuthority(userAuthority);
        } else if (StringUtils.equals(authType, "plugin-bi-ai-assistant-config")) {
            return this.conversationAuthService.hasAIAssistantConfigAuth(userAuthority);
        } else {
            throw new IllegalArgumentException("Unsupported auth type: " + authType);
        }
    }
}
