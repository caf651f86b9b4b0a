/*
 * Base for upgrade steps that read rows from one table, map them with processData and save each
 * result into a target table with addOrUpdate. Source and target may be the same DAO, as in
 * dcFiledAdjustTransfer.
 */
package com.solberix.plugin.conversation.upgrade.transfer;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.db.entity.BaseEntity;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;

import java.util.List;

/**
 * @Description 表样数据到表样数据的转换
 */
public abstract class Entity2EntityTransfer<F extends BaseEntity, T extends BaseEntity> implements ConversationDataTransfer {
    protected abstract Class<? extends BaseDAO<F>> getFromTableDAOClass();

    protected abstract Class<? extends BaseDAO<T>> getToTableDAOClass();

    protected abstract List<T> processData(List<F> fromData);

    /**
     * Default condition passed to find; subclasses override it to narrow the rows read.
     */
    protected QueryCondition getQueryCondition() {
        return new QueryConditionImpl();
    }

    @Override
    public void transfer(DAOContext daoContext) {
        // Any failure is logged and rethrown unchecked, leaving earlier writes in place.
        try {
            List<F> fromData = daoContext.getDAO(getFromTableDAOClass()).find(getQueryCondition());
            List<T> toData = processData(fromData);
            for (T toDatum : toData) {
                daoContext.getDAO(getToTableDAOClass()).addOrUpdate(toDatum);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Conversation Entity2EntityTransfer error", e);
            throw new RuntimeException(e);
        }
    }
}
