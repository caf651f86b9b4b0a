/*
 * Authority type for conversation access, shared through the TYPE singleton, with type value 281
 * and a locale key for its display name.
 */
package com.solberix.plugin.conversation.auth;

import com.fr.decision.authority.base.constant.type.authority.AuthorityType;

public class ConversationAuthorityType extends AuthorityType {

    public static final ConversationAuthorityType TYPE = new ConversationAuthorityType();

    @Override
    protected int getTypeValue() {
        return 281;
    }

    @Override
    public String authorityTypeLocaleKey(){
        return "Fine-Plugin-ChatBI_Chat_Authority";
    }

}
