/*
 * Adds no queries; every operation is inherited from BaseDAO, typed to daily metric rows by the
 * class returned below.
 */
package com.solberix.plugin.conversation.dao.agent;

import com.solberix.plugin.conversation.entity.agent.AgentDailyMetricEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for AgentDailyMetricEntity rows, built on the DAOSession passed in.
 */
public class AgentDailyMetricDAO extends BaseDAO<AgentDailyMetricEntity> {

    public AgentDailyMetricDAO(DAOSession session) {
        super(session);
    }

    /**
     * The entity class BaseDAO works with; changing it without the type argument would mismatch
     * the two.
     */
    @Override
    protected Class<AgentDailyMetricEntity> getEntityClass() {
        return AgentDailyMetricEntity.class;
    }
}
