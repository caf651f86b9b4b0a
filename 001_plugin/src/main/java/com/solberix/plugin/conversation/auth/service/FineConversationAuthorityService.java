/*
 * Answers whether a user holds the conversation authority for a key by delegating to an authority
 * controller fetched once from AuthorityContext at construction. If that lookup fails it is only
 * logged, and the controller stays null, so every later check throws IllegalStateException instead
 * of returning false.
 */
package com.solberix.plugin.conversation.auth.service;

import com.solberix.plugin.conversation.auth.ConversationAuthorityController;
import com.solberix.plugin.conversation.auth.ConversationAuthorityType;
import com.solberix.plugin.conversation.context.AutoBind;
import com.fr.decision.authority.AuthorityContext;
import com.fr.log.FineLoggerFactory;

@AutoBind
public class FineConversationAuthorityService implements ConversationAuthorityService {

    private ConversationAuthorityController authorityController;

    public FineConversationAuthorityService() {
        try {
            this.authorityController = (ConversationAuthorityController) AuthorityContext.getInstance().getAuthorityController(ConversationAuthorityController.class);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Init FineConversationAuthorityService error",e);
        }
    }


    @Override
    public boolean doesUserHasAuthority(String userId, String key) {
        if (this.authorityController == null) {
            throw new IllegalStateException("ConversationAuthorityController is null");
        }
        try {
            // Controller exceptions are logged and rethrown wrapped in RuntimeException, so a
            // failed check never comes back as false.
            return authorityController.doesUserHaveAuthority(userId, key, ConversationAuthorityType.TYPE);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
