/*
 * Upgrade step for version 3.25.0 that renames stored user extra-property records from the
 * conversation BI product type name to the BI view name, in one transaction. It opens a session on
 * the authority transaction store, updates the name column of every matching row through the user
 * controller's extra-property DAO, and commits. On any exception it logs and rolls back without
 * rethrowing, and the session is closed in every case.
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

@AutoBind
public class FineConversationUserTypeUpgradeAction implements ConversationUpgradeAction {

    /**
     * These strings must match the stored name values exactly. The conversation one is the BI view
     * name with a conversation_bi suffix.
     */
    private static final String CONVERSATION_BI_NAME = "user_product_type.platform.bi_view.conversation_bi";
    private static final String BI_VIEW_NAME = "user_product_type.platform.bi_view";
    private static final String COLUMN_NAME = "name";

    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion(3, 25, 0);
    }

    @Override
    public void action() {
        DAOSessionStore sessionStore = (DAOSessionStore) AuthorityContext.getInstance().unWrap(TransactionProvider.class);
        ControllerSession userSession = (((UserControllerImpl) AuthorityContext.getInstance().unWrap(UserController.class)).getSession());
        try {
            // The session and transaction are opened before the update because the DAO call runs
            // inside them. closeSession in finally releases the session even after a rollback.
            sessionStore.openSession();
            sessionStore.beginTransaction();
            Map<String, Object> map = new HashMap<>();
            map.put(COLUMN_NAME, BI_VIEW_NAME);
            // 仅把AI分析用户类型的记录改为BI查看类型，其余记录不变
            userSession.getExtraPropertyDAO().update(map, new QueryConditionImpl().addRestriction(new EqRestriction(COLUMN_NAME, CONVERSATION_BI_NAME)));
            sessionStore.commitTransaction();
        } catch (Exception exception) {
            FineLoggerFactory.getLogger().error("[FineConversationUserTypeUpgradeAction] upgrade failed", exception);
            sessionStore.rollbackTransaction();
        } finally {
            sessionStore.closeSession();
        }
    }
}
