/*
 * Performs the 3.25.0 upgrade, which rewrites the name column of matching authority extra-property
 * rows from the conversation_bi key to the bi_view key inside one database transaction. The
 * transaction commits on success and rolls back on failure, and the session is closed in either
 * case.
 */
package com.solberix.plugin.conversation.upgrade.action;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.fr.decision.authority.AuthorityContext;
import com.fr.decision.authority.controller.UserController;
import com.fr.decision.authority.controller.UserControllerImpl;
import com.fr.decision.authority.session.controller.ControllerSession;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.session.DAOSessionStore;
import com.fr.stable.db.transaction.TransactionProvider;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.HashMap;
import java.util.Map;

/**
 * 本升级包是把之前插件中的BI智能分析(conversation-bi)名称修改为智能分析名称(bi-view)
 *
 */
@AutoBind
public class FineConversationUserTypeUpgradeAction implements ConversationUpgradeAction {

    private static final String CONVERSATION_BI_NAME = "user_product_type.platform.bi_view.conversation_bi";
    private static final String BI_VIEW_NAME = "user_product_type.platform.bi_view";
    /**
     * Serves both as the column being set and as the column the update filters on.
     */
    private static final String COLUMN_NAME = "name";

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3, 25, 0);
    }

    @Override
    public void action() {
        // The session store controls the session and transaction around the update made through
        // the user controller's extra-property DAO.
        DAOSessionStore sessionStore = (DAOSessionStore) AuthorityContext.getInstance().unWrap(TransactionProvider.class);
        ControllerSession userSession = ((UserControllerImpl) AuthorityContext.getInstance().unWrap(UserController.class)).getSession();
        try {
            // The session is opened before the transaction begins and the update runs; the finally
            // block closes it whether the commit path or the rollback path was taken.
            sessionStore.openSession();
            sessionStore.beginTransaction();
            Map<String, Object> map = new HashMap<>();
            map.put(COLUMN_NAME, BI_VIEW_NAME);
            // Only rows whose name equals CONVERSATION_BI_NAME change, so running the action again
            // finds no matching rows and changes nothing.
            userSession.getExtraPropertyDAO().update(
                    map,
                    new QueryConditionImpl().addRestriction(new EqRestriction(COLUMN_NAME, CONVERSATION_BI_NAME)));
            sessionStore.commitTransaction();
            FineLoggerFactory.getLogger().info("[FineConversationUserTypeUpgradeAction] upgrade success");
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("[FineConversationUserTypeUpgradeAction] upgrade failed",
                    e);
            // Failures are logged and rolled back rather than rethrown, so the caller sees the
            // action return normally.
            sessionStore.rollbackTransaction();
        } finally {
            sessionStore.closeSession();
        }
    }

}
