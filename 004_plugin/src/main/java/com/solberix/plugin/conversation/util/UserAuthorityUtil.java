package com.solberix.plugin.conversation.util;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;
import com.solberix.plugin.conversation.exception.AIUserAuthorityAbsentException;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds a UserAuthority from a request, a user name or a user identifier through the user cell.
 * It promotes the result with tryPromoteToAdmin when the user service reports the user as an
 * admin. It also builds a plain administrator authority and checks the BI edit right.
 */
public class UserAuthorityUtil {
    public static UserAuthority constructUser(HttpServletRequest request) {
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(request);
        if (isAdmin(userAuthority)) {
            return userAuthority.tryPromoteToAdmin();
        }
        return userAuthority;
    }

    public static UserAuthority constructUserByUserName(String userName) {
        UserAuthority userAuthority = CellManager.getCell().userCell().constructByUserName(userName);
        if (isAdmin(userAuthority)) {
            return userAuthority.tryPromoteToAdmin();
        }
        return userAuthority;
    }

    public static UserAuthority constructUserByUserId(String userId) {
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(userId);
        if (isAdmin(userAuthority)) {
            return userAuthority.tryPromoteToAdmin();
        }
        return userAuthority;
    }

    /**
     * Any exception, such as one from a null authority, is treated as not admin, so a failure
     * quietly leaves the user unpromoted.
     */
    public static boolean isAdmin(UserAuthority userAuthority) {
        try {
            String userId = userAuthority.getUserId();
            return UserService.getInstance().isAdmin(userId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * ConversationSubjectUtil queries the subject service with this authority.
     */
    public static UserAuthority constructAdminAuthority() {
        return CellManager.getCell().userCell().constructAdministrator();
    }

    public static void checkEditUserAuthority(UserAuthority userAuthority) {
        // A missing edit right and a failure to read the user's info both end in
        // AIUserAuthorityAbsentException; only the failure is logged.
        try {
            if (!userAuthority.getInfo().isBIEditUser()) {
                throw new AIUserAuthorityAbsentException();
            }
        } catch (FineAuthorityExecuteException e) {
            FineLoggerFactory.getLogger().error("check user edit authority failed", e);
            throw new AIUserAuthorityAbsentException();
        }
    }
}
