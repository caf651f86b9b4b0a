/*
 * Template for a migration step: it reads the rows matched by getQueryCondition from a source DAO,
 * lets a subclass turn them into target entities, and writes each result through a target DAO. All
 * reads and writes go through the DAOContext passed to transfer.
 */
package com.solberix.plugin.conversation.upgrade.transfer;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;

import java.util.List;

public abstract class Entity2EntityTransfer<F extends BaseEntity, T extends BaseEntity> implements
        ConversationDataTransfer {

    protected abstract Class<? extends BaseDAO<F>> getFromTableDAOClass();

    protected abstract Class<? extends BaseDAO<T>> getToTableDAOClass();

    /**
     * Gets the whole source list in one call, with the same DAOContext, so a subclass can look up
     * other DAOs while it maps rows.
     */
    protected abstract List<T> processData(List<F> fromData, DAOContext daoContext);

    /**
     * Returns a fresh condition with nothing added; subclasses override it to narrow the source
     * read.
     */
    protected QueryCondition getQueryCondition() {
        return new QueryConditionImpl();
    }

    @Override
    public void transfer(DAOContext daoContext) {
        try {
            List<F> fromData = daoContext.getDAO(getFromTableDAOClass()).find(getQueryCondition());
            List<T> toData = processData(fromData, daoContext);
            for (T toDatum : toData) {
                daoContext.getDAO(getToTableDAOClass()).addOrUpdate(toDatum);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Conversation Entity2EntityTransfer error", e);
            // A failure partway through the writes is logged and rethrown unchecked, and rows
            // already handed to addOrUpdate are not undone here.
            throw new RuntimeException(e);
        }
    }
}
