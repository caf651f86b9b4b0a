/*
 * Builds conversation user authorities from a request, a user name or a user id, promoting admins
 * and wrapping each result in ConversationUserAuthority. Admin status is checked through
 * UserService by user id. Two more methods return administrator authorities: the built-in one
 * exactly as the cell constructs it, and the first listed admin user's authority, promoted and
 * wrapped.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthority;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthorityCacheItemSupplier;
import com.fr.decision.webservice.v10.user.UserService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class UserAuthorityUtil {

    /**
     * Admins get tryPromoteToAdmin before wrapping, and everyone else is wrapped as constructed.
     */
    public static UserAuthority constructUser(HttpServletRequest request) {
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(request);
        if (isAdmin(userAuthority)) {
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        }
        return new ConversationUserAuthority(userAuthority);
    }

    public static UserAuthority constructUserByUserName(String userName) {
        UserAuthority userAuthority = CellManager.getCell().userCell().constructByUserName(userName);
        if (isAdmin(userAuthority)) {
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        }
        return new ConversationUserAuthority(userAuthority);
    }

    public static UserAuthority constructUserByUserId(String userId) {
        // The helper supplier is registered under conversation-authority on every call, before the
        // authority is constructed by id.
        CellManager.getCell().userCell().registerHelperSupplier("conversation-authority", new ConversationUserAuthorityCacheItemSupplier());
        UserAuthority userAuthority = CellManager.getCell().userCell().construct(userId);
        if (isAdmin(userAuthority)) {
            // Like the other constructors, the promoted admin authority is returned wrapped.
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        }
        return new ConversationUserAuthority(userAuthority);
    }

    /**
     * Any exception, whether from getUserId or from the UserService lookup, is reported as not
     * admin, so callers then wrap the authority unpromoted.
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
     * Returns the authority of the built-in administrator.
     *
     * @return the administrator authority
     */
    public static UserAuthority constructAdminAuthority() {
        // Unlike the constructors above, the result is neither promoted nor wrapped in
        // ConversationUserAuthority.
        return CellManager.getCell().userCell().constructAdministrator();
    }

    /**
     * Returns the promoted authority of the first admin user.
     *
     * @return the admin user's authority
     * @throws RuntimeException if no admin user exists or the lookup fails
     */
    public static UserAuthority constructNotDefaultAdminAuthority() {
        try {
            List<String> adminUserIdList = UserService.getInstance().getAdminUserIdList();

            if (adminUserIdList.isEmpty()) {
                throw new RuntimeException("No admin user found");
            }

            // Takes the first id in the order UserService returns them.
            String adminUserId = adminUserIdList.get(0);

            UserAuthority userAuthority = CellManager.getCell().userCell().construct(adminUserId);

            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        } catch (Exception e) {
            // Every failure, including the no-admin exception thrown inside this try block,
            // surfaces as a new RuntimeException wrapping the original.
            throw new RuntimeException(e);
        }
    }
}
