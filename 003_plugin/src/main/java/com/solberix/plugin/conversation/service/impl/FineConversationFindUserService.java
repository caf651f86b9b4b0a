/*
 * Finds platform users for the intelligent QA feature and pages through users for super-user and
 * common callers, all through the decision platform's user controllers. The QA lookup merges admin
 * users with users holding view authority on "plugin-bi-intelligent-qa", keyed by user ID. Every
 * method logs a failure with a class-tagged message and rethrows it wrapped in a RuntimeException.
 */
package com.solberix.plugin.conversation.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.service.ConversationFindUserService;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.base.constant.type.authority.AuthorityType;
import com.fr.decision.authority.base.constant.type.authority.ViewAuthorityType;
import com.fr.decision.authority.data.User;
import com.fr.decision.webservice.impl.user.UserPageQueryBasicParam;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.decision.webservice.v10.user.controller.CommonUserController;
import com.fr.decision.webservice.v10.user.controller.SuperUserController;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

@AutoBind
public class FineConversationFindUserService implements ConversationFindUserService {


    @Override
    public List<User> findIntelligentQaUsers() {
        try {
            // Admins come first, then holders of the QA view authority. A user returned by both
            // lookups is kept once, at its admin position.
            // Helper failures are already logged and wrapped, so here they are logged again and
            // wrapped a second time.
            List<User> hasQaAuthorityUsers = new ArrayList<>(findAdminUsers());
            // Seeding the ID set with admin IDs makes the add below return false for any QA user
            // already listed as an admin. It also drops repeats within the QA list itself.
            // Example: admins [u1] and QA users [u2, u1, u2] give [u1, u2].
            Set<String> userIds = new HashSet<>();
            for (User user : hasQaAuthorityUsers) {
                userIds.add(user.getId());
            }
            for (User user : findIntelligentQaUsersExceptAdmin()) {
                if (userIds.add(user.getId())) {
                    hasQaAuthorityUsers.add(user);
                }
            }
            return hasQaAuthorityUsers;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationFindUserService]find intelligent qa users error:", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<User> findIntelligentQaUsersExceptAdmin() {
        try {
            // The query passes ViewAuthorityType as its only authority type and does not itself
            // exclude admins. A null result from findByAuthority becomes an empty list.
            return Optional.ofNullable(AuthorityContext.getInstance().getUserController().findByAuthority("plugin-bi-intelligent-qa", null,
                            new QueryConditionImpl(), new AuthorityType[]{ViewAuthorityType.TYPE}))
                    .orElse(Collections.emptyList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationFindUserService]find intelligent qa users except admin error:", e);
            throw new RuntimeException(e);
        }
    }

    // 查找所有管理员用户
    private List<User> findAdminUsers() {
        try {
            // Admin IDs go into a HashSet so each ID is sent only once to the findIn lookup on the
            // id column. Result order comes from findIn, not from the admin ID list.
            Set<String> adminIds = new HashSet<>(UserService.getInstance().getAdminUserIdList());
            return AuthorityContext.getInstance().getUserController().findIn("id", adminIds, new QueryConditionImpl());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationFindUserService]find admin error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 超级管理员分页获取用户，无需指定用户ID
     */
    @Override
    public DataList<User> adminFindPagedUsers(UserPageQueryBasicParam userPageQueryBasicParam, QueryCondition queryCondition) {
        try {
            // The super-user variant passes an empty string where the common variant passes the
            // caller's user ID.
            return SuperUserController.KEY.findPageUsers("", userPageQueryBasicParam, queryCondition);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationFindUserService]admin find page users error:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 普通用户分页获取用户
     */
    @Override
    public DataList<User> commonFindPagedUsers(String userId, UserPageQueryBasicParam userPageQueryBasicParam, QueryCondition queryCondition) {
        try {
            // The given userId is passed through unchanged alongside the paging parameters and
            // query condition.
            return CommonUserController.KEY.findPageUsers(userId, userPageQueryBasicParam, queryCondition);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationFindUserService]common user find page users error:", e);
            throw new RuntimeException(e);
        }
    }
}
