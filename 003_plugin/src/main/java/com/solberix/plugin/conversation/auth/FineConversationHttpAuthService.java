/*
 * Decides whether a user may call a conversation endpoint, given the access annotation found for
 * it. A user who holds the Dora data-manage edit permission passes without further checks.
 * Otherwise each name listed in the annotation is checked through the conversation authority
 * service, and the results are combined with OR or AND as the annotation's strategy says.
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
     * Both beans are fetched from ConversationContext when the instance is constructed, so that
     * context must already be populated.
     */
    private final ConversationAuthService conversationAuthService = ConversationContext.getBean(ConversationAuthService.class);
    private final DoraAuthorizationService authorizationService = ConversationContext.getBean(DoraAuthorizationService.class);

    @Override
    public boolean hasAuth(UserAuthority userAuthority, ConversationVisitRefer visitRefer) {
        // Short-circuits: when the edit permission check passes, the annotation is never read, so
        // an unsupported name in it cannot throw for that user.
        return hasAuthDoraDevAuth(userAuthority) || hasAuth0(userAuthority, visitRefer);
    }

    private boolean hasAuthDoraDevAuth(UserAuthority userAuthority) {
        return authorizationService.hasPermission(userAuthority, new DoraPermissionCode[]{DoraPermissionCode.DATA_MANAGE_EDIT}, DoraPermissionStrategy.AND);
    }

    private boolean hasAuth0(UserAuthority userAuthority, ConversationVisitRefer visitRefer) {
        // An endpoint without an annotation is open to any user.
        if (visitRefer == null) {
            return true;
        }
        String[] refer = visitRefer.refer();
        VisitReferStrategy strategy = visitRefer.strategy();

        // Any strategy other than OR is treated as AND. With an empty refer array, OR yields false
        // and AND yields true.
        return strategy == VisitReferStrategy.OR
                ? Stream.of(refer).anyMatch(authType -> checkAuthority(authType, userAuthority))
                : Stream.of(refer).allMatch(authType -> checkAuthority(authType, userAuthority));
    }

    private boolean checkAuthority(String authType, UserAuthority userAuthority) {
        if (StringUtils.equals(authType, "plugin-bi-intelligent-qa")) {
            return conversationAuthService.hasQaAuthority(userAuthority);
        }
        if (StringUtils.equals(authType, "plugin-bi-intelligent-qa-config")) {
            return conversationAuthService.hasQaConfigAuthority(userAuthority);
        }
        if (StringUtils.equals(authType, "plugin-bi-ai-assistant-config")) {
            return conversationAuthService.hasAIAssistantConfigAuth(userAuthority);
        }
        // An unknown name throws rather than denying access. Under OR, a supported name earlier in
        // the list that passes stops the stream before an unknown one is reached.
        throw new IllegalArgumentException("Unsupported auth type: " + authType);
    }
}
