/*
 * Adds no queries; all reads and writes come from BaseDAO, and the constructor hands its session
 * straight to the base class.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.CustomWordsAliasesEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for CustomWordsAliasesEntity rows, built on the DAOSession passed in.
 */
public class CustomWordsAliasesDAO extends BaseDAO<CustomWordsAliasesEntity> {

    public CustomWordsAliasesDAO(DAOSession session) {
        super(session);
    }

    /**
     * The entity class BaseDAO operates on; it has to stay in step with the type argument.
     */
    @Override
    protected Class<CustomWordsAliasesEntity> getEntityClass() {
        return CustomWordsAliasesEntity.class;
    }
}
