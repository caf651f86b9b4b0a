/*
 * View-user product type with type value 12, licensed through BI_CHATBI_VIEW_USER, that excludes
 * the design-user key. Unlike the design type, it does not let admins qualify automatically.
 */
package com.solberix.plugin.conversation.user;

import com.solberix.plugin.conversation.user.type.ChatBIDesignUserKey;
import com.solberix.plugin.conversation.user.type.ChatBIViewUserKey;
import com.fr.decision.authority.data.extra.user.type.UserProductTypeKey;
import com.fr.regist.FRCoreContext;

public class ChatBIViewProductType extends AbstractChatBIUserProductType {
    public static final ChatBIViewProductType KEY = new ChatBIViewProductType();

    public int getTypeValue() {
        return 12;
    }

    @Override
    public int allowMax() {
        //从lic拿
        long biViewUser = FRCoreContext.getLicCache().getLong("BI_CHATBI_VIEW_USER", -1L);
        // No license entry yields -1, which is mapped to 0, so limits stay off and
        // checkUserAvailable admits everyone.
        if (biViewUser == -1L) {
            biViewUser = 0L;
        }
        return (int) biViewUser;
    }

    @Override
    public UserProductTypeKey transProductKey() {
        return ChatBIViewUserKey.KEY;
    }

    public UserProductTypeKey[] excludeProductKeys() {
        return new UserProductTypeKey[]{ChatBIDesignUserKey.KEY};
    }

    public String getDecUserText(int typeValue) {
        return "Fine-Plugin-ChatBI_View_User";
    }

    @Override
    public boolean adminAvailable() {
        return false;
    }
}
