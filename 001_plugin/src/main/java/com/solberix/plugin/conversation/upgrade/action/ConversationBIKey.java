/*
 * Defines a user product type key that hangs under the BI view key, with type number 5 and a key
 * built from the parent key plus conversation_bi.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.fr.decision.authority.data.extra.ExtendPropertyKey;
import com.fr.decision.solberix.data.user.type.BIViewKey;

public class ConversationBIKey extends BIViewKey {
    public static final ConversationBIKey KEY = new ConversationBIKey();
    public static final int TYPE = 5;

    public ExtendPropertyKey getParent() {
        return BIViewKey.KEY;
    }

    @Override
    public String getKey() {
        return combineKey(super.getKey(), "conversation_bi");
    }
}
