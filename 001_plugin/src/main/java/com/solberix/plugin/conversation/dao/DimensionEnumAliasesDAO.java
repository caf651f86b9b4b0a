/*
 * Binds BaseDAO to DimensionEnumAliasesEntity: the DAOSession passed in goes straight to the base
 * constructor, and getEntityClass names the entity class it handles.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.DimensionEnumAliasesEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for DimensionEnumAliasesEntity rows, built on the DAOSession passed in.
 */
public class DimensionEnumAliasesDAO extends BaseDAO<DimensionEnumAliasesEntity> {

    public DimensionEnumAliasesDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DimensionEnumAliasesEntity> getEntityClass() {
        return DimensionEnumAliasesEntity.class;
    }
}
