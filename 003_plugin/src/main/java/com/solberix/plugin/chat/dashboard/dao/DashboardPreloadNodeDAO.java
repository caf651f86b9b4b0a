/*
 * Gives database access to dashboard preload-node entities through the platform's BaseDAO, bound
 * to the session passed in; getEntityClass tells the base class which entity its generic
 * operations handle.
 */
package com.solberix.plugin.chat.dashboard.dao;

import com.solberix.plugin.chat.dashboard.entity.DashboardPreloadNodeEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 仪表板预加载节点表-数据操作类
 *
 */
public class DashboardPreloadNodeDAO extends BaseDAO<DashboardPreloadNodeEntity> {

    public DashboardPreloadNodeDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DashboardPreloadNodeEntity> getEntityClass() {
        return DashboardPreloadNodeEntity.class;
    }

}
