/*
 * Registers conversation as an external privilege type of the decision platform under the key
 * "conversation". It ties that key to ConversationAuthority data and the
 * ConversationAuthorityController interface, and returns a Chinese text as its privilege locale
 * key.
 */
package com.solberix.plugin.conversation.auth;

import com.fr.decision.authority.controller.DefaultExternalAuthorityController;
import com.fr.decision.authority.data.BaseAuthority;
import com.fr.decision.webservice.impl.privilege.external.AbstractExternalPrivilegeType;

public class ConversationPrivilegeType extends AbstractExternalPrivilegeType<ConversationAuthority> {

    @Override
    protected Class<? extends DefaultExternalAuthorityController<? extends BaseAuthority>> externalAuthorityControllerClass() {
        return ConversationAuthorityController.class;
    }

    @Override
    public String externalType() {
        return "conversation";
    }

    @Override
    public Class<ConversationAuthority> externalClass() {
        return ConversationAuthority.class;
    }

    @Override
    public String externalPrivilegeLocaleKey() {
        return "智能问答";
    }
}
