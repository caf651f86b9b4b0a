/*
 * Data-access object for MonitorLogEntity, built on the generic BaseDAO parent and the DAOSession
 * passed in.
 */
package com.solberix.plugin.conversation.dao.monitor;

import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class MonitorLogDAO extends BaseDAO<MonitorLogEntity> {
    public MonitorLogDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells the parent which entity type it handles.
     */
    @Override
    protected Class<MonitorLogEntity> getEntityClass() {
        return MonitorLogEntity.class;
    }
}
