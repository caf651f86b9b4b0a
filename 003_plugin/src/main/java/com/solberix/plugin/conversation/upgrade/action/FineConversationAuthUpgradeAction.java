/*
 * Upgrade action for version 3.24.0 that grants conversation question-answer authority. It takes
 * the first admin id, collects users holding either the BI design product type or the conversation
 * BI product type, drops that admin, and passes the list with the admin id to
 * ConversationUpgradeActionUtil. When no admin id exists nothing is granted, yet success is still
 * logged.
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

/**
 * @description FineConversation权限设置适配
 */
@AutoBind
public class FineConversationAuthUpgradeAction implements ConversationUpgradeAction {
    @Override
    public ConversationVersion getVersion() {
        // The manager compares this with the stored version to decide whether this action runs and
        // where it falls in the order.
        return new ConversationVersion(3, 24, 0);
    }

    @Override
    public void action() {
        // Any failure is logged and rethrown to the upgrade manager.
        try {
            List<String> adminIdList = UserService.getInstance().getAdminUserIdList();
            // A null or empty admin list skips the whole grant.
            if (adminIdList != null && !adminIdList.isEmpty()) {
                //仅处理第一个id
                String adminId = adminIdList.get(0);
                //找到BI分析的人 + 智能报表BI的人
                DataList<User> BIDesignUsers = AuthorityContext.getInstance()
                        .getUserController()
                        .findByUserProductType(BIDesignKey.KEY, true, QueryFactory.create());
                DataList<User> conversationBIUsers = AuthorityContext.getInstance()
                        .getUserController()
                        .findByUserProductType(ConversationBIKey.KEY, true, QueryFactory.create());
                //汇合除admin外的用户
                List<User> usersList = Stream.of(BIDesignUsers, conversationBIUsers)
                        .filter(Objects::nonNull)
                        .flatMap(dataList -> dataList.getList() != null ? dataList.getList().stream() : Stream.empty())
                        .filter(user -> !adminId.equals(user.getId()))
                        .collect(Collectors.toList());
                ConversationUpgradeActionUtil.setUserConversationQaAuthority(usersList, adminId);
            }
            FineLoggerFactory.getLogger().info("[FineConversationAuthUpgradeAction] upgrade success");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationAuthUpgradeAction] upgrade failed", e);
            // The cause is wrapped in a RuntimeException; the manager's loop logs it again and
            // stops the remaining actions.
            throw new RuntimeException(e);
        }
    }
}
