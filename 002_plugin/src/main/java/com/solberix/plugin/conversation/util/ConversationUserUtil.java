/*
 * Looks up a user's display name by building that user's authority object through CellManager's
 * user cell.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;

public class ConversationUserUtil {

    public static String getDisplayNameByUserId(String userId) {
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(userId);
        return userAuthority.getDisplayName();
    }

}
