/*
 * Holds no state of its own. The constructor forwards the session to BaseDAO, and getEntityClass
 * supplies MonitorConfirmableWordEntity as the type that every inherited operation works with.
 */
package com.solberix.plugin.conversation.dao.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for MonitorConfirmableWordEntity rows, built on the DAOSession passed in.
 */
public class MonitorConfirmableWordDAO extends BaseDAO<MonitorConfirmableWordEntity> {

    public MonitorConfirmableWordDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<MonitorConfirmableWordEntity> getEntityClass() {
        return MonitorConfirmableWordEntity.class;
    }
}
