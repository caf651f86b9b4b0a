package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.TableAliasesEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for TableAliasesEntity rows, built on the DAOSession passed in.
 */
public class TableAliasesDAO extends BaseDAO<TableAliasesEntity> {

    public TableAliasesDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<TableAliasesEntity> getEntityClass() {
        return TableAliasesEntity.class;
    }
}
