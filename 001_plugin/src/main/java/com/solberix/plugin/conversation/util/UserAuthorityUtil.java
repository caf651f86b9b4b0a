/*
 * Builds platform user authorities from a request, a user name or a user id, checks admin status
 * through UserService, and wraps the results in ConversationUserAuthority so
 * getOriginalUserAuthority can unwrap them later. The three constructors share one shape:
 * construct the platform authority, ask isAdmin, and promote before wrapping when it says yes.
 * constructAdminAuthority returns the platform administrator unwrapped, while
 * constructNotDefaultAdminAuthority builds a promoted, wrapped authority for the first id in the
 * admin list. checkEditUserAuthority lets a caller go on only when the BI edit flag is set.
 */
package com.solberix.plugin.conversation.util;

import com.solberix.common.api.cell.CellManager;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.exception.platform.FineAuthorityExecuteException;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthority;
import com.solberix.plugin.conversation.auth.delegate.ConversationUserAuthorityCacheItemSupplier;
import com.solberix.plugin.conversation.exception.AIUserAuthorityAbsentException;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds UserAuthority objects for the conversation plugin. Results are wrapped in
 * ConversationUserAuthority, and admins are promoted first.
 */
public class UserAuthorityUtil {
    /**
     * 根据请求构造一个用户权限对象
     * 如果是管理员则会创建一个提升为管理员权限的对象, 如果不是管理员则会创建一个普通权限的对象
     * @param request 当前请求
     * @return {@link UserAuthority}
     */
    public static UserAuthority constructUser(HttpServletRequest request) {
        final UserAuthority userAuthority = CellManager.getCell().userCell().construct(request);
        // isAdmin swallows lookup failures, so a user whose admin check throws is wrapped with
        // ordinary rights and the call does not fail.
        if (isAdmin(userAuthority)) {
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        } else {
            return new ConversationUserAuthority(userAuthority);
        }
    }

    public static UserAuthority constructUserByUserName(String userName) {
        final UserAuthority userAuthority = CellManager.getCell().userCell().constructByUserName(userName);
        if (isAdmin(userAuthority)) {
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        } else {
            return new ConversationUserAuthority(userAuthority);
        }
    }

    public static UserAuthority constructUserByUserId(String userId) {
        // Registers the conversation cache-item supplier under "conversation-authority" on every
        // call, before constructing; of the constructors here, only this one registers it.
        CellManager.getCell().userCell().registerHelperSupplier("conversation-authority", new ConversationUserAuthorityCacheItemSupplier());
        final UserAuthority userAuthority = CellManager.getCell().userCell().construct(userId);
        if (isAdmin(userAuthority)) {
            // Like the other constructors, the promoted admin authority is returned wrapped.
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        } else {
            return new ConversationUserAuthority(userAuthority);
        }
    }

    /**
     * Any exception from reading the user id or querying UserService, including one from a null
     * authority, yields false, so callers cannot tell a non-admin from a failed lookup.
     */
    public static boolean isAdmin(UserAuthority userAuthority) {
        try {
            final String userId = userAuthority.getUserId();
            return UserService.getInstance().isAdmin(userId);
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Unwraps the plugin's ConversationUserAuthority and returns the platform authority it was
     * built from. Any other authority, and null, is returned unchanged.
     */
    public static UserAuthority getOriginalUserAuthority(UserAuthority userAuthority) {
        if (userAuthority instanceof ConversationUserAuthority) {
            return ((ConversationUserAuthority) userAuthority).getDelegate();
        }
        return userAuthority;
    }

    public static UserAuthority constructAdminAuthority() {
        // Returned as the platform builds it, without the ConversationUserAuthority wrapper, so
        // getOriginalUserAuthority hands it back unchanged.
        return CellManager.getCell().userCell().constructAdministrator();
    }

    public static UserAuthority constructNotDefaultAdminAuthority() {
        try {
            final List<String> adminUserIdList = UserService.getInstance().getAdminUserIdList();
            // With no admins, the exception thrown here is caught below and rewrapped, so callers
            // see a RuntimeException whose cause carries "No admin user found".
            if (adminUserIdList.isEmpty()) {
                throw new RuntimeException("No admin user found");
            }
            // Takes the first id in the order UserService lists them and ignores the rest.
            final String adminUserId = adminUserIdList.get(0);
            final UserAuthority userAuthority = CellManager.getCell().userCell().construct(adminUserId);
            return new ConversationUserAuthority(userAuthority.tryPromoteToAdmin());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void checkEditUserAuthority(UserAuthority userAuthority) {
        try {
            // Only the BI edit flag is checked; a FineAuthorityExecuteException while reading the
            // info is logged and turned into the same AIUserAuthorityAbsentException as a plain
            // non-editor.
            boolean isEditor = userAuthority.getInfo().isBIEditUser();
            if (!isEditor) {
                throw new AIUserAuthorityAbsentException();
            }
        } catch (FineAuthorityExecuteException e) {
            FineLoggerFactory.getLogger().error("check user edit authority failed", e);
            throw new AIUserAuthorityAbsentException();
        }
    }
}
