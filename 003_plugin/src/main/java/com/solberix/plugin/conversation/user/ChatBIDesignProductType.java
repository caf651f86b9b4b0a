/*
 * Design-user product type with type value 13. Its seat limit comes from the license entry
 * BI_CHATBI_DESIGN_USER, it excludes the view-user key, and admins always qualify.
 */
package com.solberix.plugin.conversation.user;

import com.solberix.plugin.conversation.user.type.ChatBIDesignUserKey;
import com.solberix.plugin.conversation.user.type.ChatBIViewUserKey;
import com.fr.decision.authority.data.extra.user.type.UserProductTypeKey;
import com.fr.regist.FRCoreContext;

public class ChatBIDesignProductType extends AbstractChatBIUserProductType {
    public static final ChatBIDesignProductType KEY = new ChatBIDesignProductType();

    public int getTypeValue() {
        return 13;
    }

    //可编辑数，从lic拿
    @Override
    public int allowMax() {
        // A missing entry reads as -1 and is turned into 0, which makes isNoLimitEditOpen false,
        // so every user is available.
        long biEditUser = FRCoreContext.getLicCache().getLong("BI_CHATBI_DESIGN_USER", -1L);
        if (biEditUser == -1L) {
            biEditUser = 0L;
        }
        return (int) biEditUser;
    }

    @Override
    public UserProductTypeKey transProductKey() {
        return ChatBIDesignUserKey.KEY;
    }

    public UserProductTypeKey[] excludeProductKeys() {
        return new UserProductTypeKey[]{ChatBIViewUserKey.KEY};
    }

    public String getDecUserText(int typeValue) {
        return "Fine-Plugin-ChatBI_Design_User";
    }

    @Override
    public boolean adminAvailable() {
        return true;
    }
}
