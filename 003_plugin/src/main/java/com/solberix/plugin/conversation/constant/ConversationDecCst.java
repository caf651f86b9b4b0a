/*
 * Groups numeric and string values for the BI user types in nested static classes, which
 * ConversationBIConstantGenerator exposes to scripts under the name ConversationDecCst.
 */
package com.solberix.plugin.conversation.constant;

import com.solberix.plugin.conversation.user.ChatBIDesignProductType;
import com.solberix.plugin.conversation.user.ChatBIViewProductType;
import com.solberix.plugin.conversation.user.type.ChatBIDesignUserKey;
import com.solberix.plugin.conversation.user.type.ChatBIViewUserKey;

public class ConversationDecCst {
    public final static class BI {
        public final static class User {
            /**
             * These values are read from the KEY singletons when this nested class first
             * initializes. The ints come from the ProductType keys, and the Strings below come
             * from the UserKey keys.
             */
            public final static int CHAT_BI_DESIGN = ChatBIDesignProductType.KEY.getTypeValue();
            public final static int CHAT_BI_VIEW = ChatBIViewProductType.KEY.getTypeValue();
            public final static class ProductType {
                public final static String CHAT_BI_DESIGN = ChatBIDesignUserKey.KEY.getKey();
                public final static String CHAT_BI_VIEW = ChatBIViewUserKey.KEY.getKey();
            }
        }
    }
}
