/*
 * Defines a user property key that sits under the BI design key, with a shared singleton instance,
 * a type code and a key string that combines the inherited key with a fixed suffix.
 */
package com.solberix.plugin.conversation.user.type;

import com.fr.decision.authority.data.extra.ExtendPropertyKey;
import com.fr.decision.solberix.data.user.type.BIDesignKey;

public class ChatBIDesignUserKey extends BIDesignKey {
    public static final ChatBIDesignUserKey KEY = new ChatBIDesignUserKey();
    public static final int TYPE = 13;

    public ExtendPropertyKey getParent() {
        return BIDesignKey.KEY;
    }

    @Override
    public String getKey() {
        return combineKey(super.getKey(), "chat_bi_design");
    }
}
