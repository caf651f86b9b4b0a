/*
 * Binds BaseDAO to AnalysisPlanConfigEntity: the DAOSession passed in goes straight to the base
 * constructor, and getEntityClass names the entity class it handles.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AnalysisPlanConfigEntity rows, built on the DAOSession passed in.
 */
public class AnalysisPlanConfigDAO extends BaseDAO<AnalysisPlanConfigEntity> {

    public AnalysisPlanConfigDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<AnalysisPlanConfigEntity> getEntityClass() {
        return AnalysisPlanConfigEntity.class;
    }
}
