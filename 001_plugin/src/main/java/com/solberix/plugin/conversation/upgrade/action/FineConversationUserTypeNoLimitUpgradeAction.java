/*
 * Upgrade step for version 3.25.1 that grants conversation QA authority based on whether unlimited
 * editing is open for the BI view product type and for product type 3, using the first admin as
 * the operator. When both are closed, every user found is granted. When only BI view is open,
 * everyone except BI view users and the admin is granted. In any other case an empty list goes to
 * the utility. Failures are logged and not rethrown.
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

    @Override
    public void action() {
        try {
            List<String> adminIdList = UserService.getInstance().getAdminUserIdList();
            if (adminIdList == null || adminIdList.isEmpty()) {
                return;
            }
            String adminId = adminIdList.get(0);
            // An empty condition fetches all users, admin included, and the first branch passes
            // that full list on unchanged.
            List<User> allUsers = AuthorityContext.getInstance().getUserController().find(new QueryConditionImpl());
            List<User> needOpenAuthUsers = new ArrayList<>();
            // 两种用户类型均未开启无限制时为全部用户授权；仅BI查看开启时，排除BI查看用户与管理员
            if (!UserProductType.fromInteger(BIViewKey.TYPE).isNoLimitEditOpen() && !UserProductType.fromInteger(3).isNoLimitEditOpen()) {
                needOpenAuthUsers = allUsers;
            } else if (!UserProductType.fromInteger(3).isNoLimitEditOpen() && UserProductType.fromInteger(BIViewKey.TYPE).isNoLimitEditOpen()) {
                // A null inner list from the BI view query becomes empty, and the BI view user ids
                // go into a set so that each user check is a single lookup.
                List<User> biViewUsers = Optional.ofNullable(AuthorityContext.getInstance().getUserController().findByUserProductType(BIViewKey.KEY, true, QueryFactory.create()).getList()).orElse(Collections.emptyList());
                Set<String> biViewUserIds = biViewUsers.stream().filter(Objects::nonNull).map(BaseDataRecord::getId).collect(Collectors.toSet());
                needOpenAuthUsers = Optional.ofNullable(allUsers).orElse(Collections.emptyList()).stream()
                        .filter(Objects::nonNull)
                        .filter(user -> !adminId.equals(user.getId()))
                        .filter(user -> !biViewUserIds.contains(user.getId()))
                        .collect(Collectors.toList());
            }
            // When type 3 is open, alone or together with BI view, the list stays empty, so the
            // utility receives no users.
            ConversationUpgradeActionUtil.setUserConversationQaAuthority(needOpenAuthUsers, adminId);

        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationUserTypeNoLimitUpgradeAction] upgrade failed", e);
        }
    }
}
