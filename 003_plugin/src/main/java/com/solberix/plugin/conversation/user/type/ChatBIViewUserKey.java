/*
 * Defines a user property key that sits under the BI view key, with a shared singleton instance, a
 * type code and a key string that combines the inherited key with a fixed suffix.
 */
package com.solberix.plugin.conversation.user.type;

import com.fr.decision.authority.data.extra.ExtendPropertyKey;
import com.fr.decision.solberix.data.user.type.BIViewKey;

public class ChatBIViewUserKey extends BIViewKey {
    public static final ChatBIViewUserKey KEY = new ChatBIViewUserKey();
    public static final int TYPE = 12;

    public ChatBIViewUserKey() {
    }

    public ExtendPropertyKey getParent() {
        return BIViewKey.KEY;
    }

    public String getKey() {
        return combineKey(super.getKey(), "chat_bi_view");
    }
}
