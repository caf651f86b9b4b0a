/*
 * Upgrade step for version 3.24.0 that grants conversation QA authority to users of the BI design
 * type and the conversation BI type, using the first admin as the operator. It gathers both user
 * lists, drops nulls and the admin, and hands the rest to the shared utility. Any failure is
 * logged and then rethrown.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.util.ConversationUpgradeActionUtil;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.data.User;
import com.fr.decision.solberix.data.user.type.BIDesignKey;
import com.fr.decision.webservice.v10.user.UserService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.QueryFactory;
import com.fr.stable.query.data.DataList;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@AutoBind
public class FineConversationAuthUpgradeAction implements ConversationUpgradeAction {
    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3, 24, 0);
    }

    @Override
    public void action() {
        try {
            List<String> adminIdList = UserService.getInstance().getAdminUserIdList();
            // Without an admin there is no operator id to grant with, so the step ends and changes
            // nothing.
            if (adminIdList == null || adminIdList.isEmpty()) {
                return;
            }
            String adminId = adminIdList.get(0);
            DataList<User> BIDesignUsers = AuthorityContext.getInstance().getUserController().findByUserProductType(BIDesignKey.KEY, true, QueryFactory.create());
            DataList<User> conversationBIUsers = AuthorityContext.getInstance().getUserController().findByUserProductType(ConversationBIKey.KEY, true, QueryFactory.create());

            // Null DataList objects and null inner lists both count as empty, so either query may
            // return nothing.
            List<User> usersList = Stream.of(BIDesignUsers, conversationBIUsers)
                    .filter(Objects::nonNull)
                    .flatMap(dataList -> dataList.getList() == null ? Stream.empty() : dataList.getList().stream())
                    .filter(user -> !adminId.equals(user.getId()))
                    .collect(Collectors.toList());

            ConversationUpgradeActionUtil.setUserConversationQaAuthority(usersList, adminId);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationAuthUpgradeAction] upgrade failed", e);
            // Unlike the 3.25.1 step, this one rethrows the failure as unchecked after logging, so
            // it propagates to whatever runs the action.
            throw new RuntimeException(e);
        }
    }
}
