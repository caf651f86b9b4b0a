/*
 * Performs the 3.25.1 upgrade, which grants the conversation QA permission to users based on which
 * product types have unrestricted editing turned on. It takes the first administrator id, chooses
 * the users to grant from those settings, and passes both to
 * ConversationUpgradeActionUtil.setUserConversationQaAuthority. Any exception is logged and not
 * rethrown.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.util.ConversationUpgradeActionUtil;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.data.User;
import com.fr.decision.solberix.data.user.type.BIViewKey;
import com.fr.decision.webservice.impl.user.type.UserProductType;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.data.BaseDataRecord;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@AutoBind
public class FineConversationUserTypeNoLimitUpgradeAction implements ConversationUpgradeAction {

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3, 25, 1);
    }

    // 根据无限制编辑的开启情况，为相应用户开启智能问数权限
    @Override
    public void action() {
        try {
            List<String> adminIdList = UserService.getInstance().getAdminUserIdList();
            // With no administrator nothing is granted, yet the success message below is still
            // logged.
            if (adminIdList != null && !adminIdList.isEmpty()) {
                // Only the first id in the admin list is used, both to exclude that user from the
                // grant and as the id passed to the authority helper.
                String adminId = adminIdList.get(0);
                List<User> allUsers = AuthorityContext.getInstance().getUserController().find(new QueryConditionImpl());
                // Stays empty when product type 3 has unrestricted editing on, so in that case the
                // helper is called with no users but still receives the admin id.
                List<User> needOpenAuthUsers = new ArrayList<>();
                if (!UserProductType.fromInteger(BIViewKey.TYPE).isNoLimitEditOpen() && !UserProductType.fromInteger(3).isNoLimitEditOpen()) {
                    // 如果bi_view和智能电子表格的无限制编辑都没开，给所有用户开启权限
                    needOpenAuthUsers = allUsers;
                } else if (!UserProductType.fromInteger(3).isNoLimitEditOpen() && UserProductType.fromInteger(BIViewKey.TYPE).isNoLimitEditOpen()) {
                    // 如果只有bi_view的无限制编辑开启，给除管理员和bi_view用户以外的所有用户开启权限
                    List<User> biViewUsers = Optional.ofNullable(AuthorityContext.getInstance().getUserController().findByUserProductType(BIViewKey.KEY, true, QueryFactory.create()).getList()).orElse(Collections.emptyList());
                    // A null result list from the BI view query is treated as empty, and null
                    // users are dropped. The ids are collected into a set so that each user's
                    // exclusion check below is a hash lookup.
                    Set<String> biViewUserIds = biViewUsers.stream().filter(Objects::nonNull).map(BaseDataRecord::getId).collect(Collectors.toSet());
                    needOpenAuthUsers = Optional.ofNullable(allUsers).orElse(Collections.emptyList()).stream().filter(Objects::nonNull).filter(user -> !adminId.equals(user.getId())).filter(user -> !biViewUserIds.contains(user.getId())).collect(Collectors.toList());
                }
                ConversationUpgradeActionUtil.setUserConversationQaAuthority(needOpenAuthUsers, adminId);
            }
            FineLoggerFactory.getLogger().info("[FineConversationUserTypeNoLimitUpgradeAction] upgrade success");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationUserTypeNoLimitUpgradeAction] upgrade failed",
                    e);
        }
    }
}
