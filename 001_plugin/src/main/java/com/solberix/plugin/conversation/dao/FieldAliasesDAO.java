package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.FieldAliasesEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for FieldAliasesEntity rows, built on the DAOSession passed in.
 */
public class FieldAliasesDAO extends BaseDAO<FieldAliasesEntity> {

    public FieldAliasesDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<FieldAliasesEntity> getEntityClass() {
        return FieldAliasesEntity.class;
    }
}
