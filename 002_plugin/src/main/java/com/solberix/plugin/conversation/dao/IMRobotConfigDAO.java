package com.solberix.plugin.conversation.dao;

import com.solberix.plugin.conversation.entity.IMRobotConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for IMRobotConfigEntity rows, built on the DAOSession passed in.
 */
public class IMRobotConfigDAO extends BaseDAO<IMRobotConfigEntity> {

    public IMRobotConfigDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<IMRobotConfigEntity> getEntityClass() {
        return IMRobotConfigEntity.class;
    }
}
