/*
 * Upgrade action for version 3.33.0 that sets the creator of each stored dashboard preload node to
 * the user name from UserAuthorityUtil's non-default admin authority. It loads the nodes in one
 * query action, then, if any came back, updates them inside a separate DML action. Creators
 * already set are overwritten without being checked.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.chat.dashboard.dao.DashboardPreloadNodeDAO;
import com.solberix.plugin.chat.dashboard.entity.DashboardPreloadNodeEntity;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;

import java.util.List;

/**
 * @description 添加仪表盘预加载创建者
 */
@AutoBind
public class FineConversationDashBoardPreloadAddAdminCreatorAction implements ConversationUpgradeAction {
    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3, 33, 0);
    }

    @Override
    public void action() {
        FineLoggerFactory.getLogger().info("[FineConversationDashBoardPreloadAddAdminCreatorAction] Add Dashboard preload creator upgrade action start");
        // Built before the try, so a failure here reaches the manager without being wrapped.
        UserAuthority userAuthority = UserAuthorityUtil.constructNotDefaultAdminAuthority();
        String adminUserName = userAuthority.getUserName();
        try {
            List<DashboardPreloadNodeEntity> entities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(daoContext -> {
                        // No restriction is added to this condition, so the find is not narrowed
                        // by any field.
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        return daoContext.getDAO(DashboardPreloadNodeDAO.class)
                                .find(queryCondition);
                    });
            // When no nodes come back, no write action is opened.
            if (CollectionUtils.isNotEmpty(entities)) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                        daoContext -> {
                            DashboardPreloadNodeDAO dashboardPreloadNodeDAO = daoContext.getDAO(DashboardPreloadNodeDAO.class);
                            // Entities from the earlier query are changed in place and saved one
                            // by one with addOrUpdate.
                            for (DashboardPreloadNodeEntity entity : entities) {
                                entity.setCreator(adminUserName);
                                dashboardPreloadNodeDAO.addOrUpdate(entity);
                            }
                            // The DML callback must return a value, and null is returned because
                            // there is nothing to report.
                            return null;
                        });
            }
        } catch (Exception e) {
            // Logged and rethrown, so the failure propagates like the authority lookup above.
            FineLoggerFactory.getLogger().error("[FineConversationDashBoardPreloadAddAdminCreatorAction] Failed to add Dashboard preload creator", e);
            throw new RuntimeException(e);
        }
    }
}
