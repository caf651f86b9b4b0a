/*
 * Gives BaseDAO's generic data access a concrete entity: the constructor hands the DAOSession to
 * BaseDAO, and getEntityClass reports AnalysisPlanChartConfigEntity as the class the base works
 * with.
 */
package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AnalysisPlanChartConfigEntity rows, built on the DAOSession passed in.
 */
public class AnalysisPlanChartConfigDAO extends BaseDAO<AnalysisPlanChartConfigEntity> {

    public AnalysisPlanChartConfigDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<AnalysisPlanChartConfigEntity> getEntityClass() {
        return AnalysisPlanChartConfigEntity.class;
    }
}
