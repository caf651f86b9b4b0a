/*
 * Plugs conversation authorities into the decision platform's authority framework. It names
 * ConversationAuthority as the data class and ConversationAuthorityController as the controller
 * interface. On each call it builds a new FineConversationAuthorityController on the given
 * session.
 */
package com.solberix.plugin.conversation.auth;

import com.fr.decision.authority.controller.AuthorityController;
import com.fr.decision.authority.controller.personnel.PersonnelController;
import com.fr.decision.authority.controller.provider.operator.AuthorityOperatorProvider;
import com.fr.decision.authority.session.controller.ControllerSession;

public class ConversationAuthorityOperatorProvider implements AuthorityOperatorProvider<ConversationAuthority> {
    @Override
    public int getAuthorityEntityType() {
        // The same value is returned by
        // FineConversationAuthorityController.getAuthorityEntityType.
        return 280;
    }

    @Override
    public Class<? extends AuthorityController<ConversationAuthority>> getControllerInterfaceClass() {
        return ConversationAuthorityController.class;
    }

    @Override
    public Class<ConversationAuthority> getAuthorityDataClass() {
        return ConversationAuthority.class;
    }

    @Override
    public AuthorityController<ConversationAuthority> createAuthorityController(ControllerSession controllerSession, PersonnelController personnelController) {
        return new FineConversationAuthorityController(controllerSession);
    }
}
