/*
 * Base for upgrade steps that build rows from code-side configuration, with no source table, and
 * save each one through the target DAO via addOrUpdate.
 */
package com.solberix.plugin.conversation.upgrade.transfer;

import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.db.entity.BaseEntity;

import java.util.List;

/**
 * @Description 从代码的配置文件转表样数据
 */
public abstract class Conf2EntityTransfer<T extends BaseEntity> implements ConversationDataTransfer {
    protected abstract Class<? extends BaseDAO<T>> getToTableDAOClass();

    protected abstract List<T> processData();

    @Override
    public void transfer(DAOContext daoContext) {
        // Any failure is logged and rethrown unchecked, and a null list from processData fails the
        // same way; this method does not undo rows already saved.
        try {
            List<T> toData = processData();
            for (T toDatum : toData) {
                daoContext.getDAO(getToTableDAOClass()).addOrUpdate(toDatum);
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Conversation Conf2Entity transfer error", e);
            throw new RuntimeException(e);
        }
    }
}
