/*
 * Gives database access to dashboard scenario entities by extending the platform's BaseDAO with
 * the given session; getEntityClass names the entity class the inherited operations work on.
 */
package com.solberix.plugin.chat.dashboard.dao;

import com.solberix.plugin.chat.dashboard.entity.DashboardScenarioEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 仪表板场景表-数据操作类
 */
public class DashboardScenarioDAO extends BaseDAO<DashboardScenarioEntity> {

    public DashboardScenarioDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DashboardScenarioEntity> getEntityClass() {
        return DashboardScenarioEntity.class;
    }
}
