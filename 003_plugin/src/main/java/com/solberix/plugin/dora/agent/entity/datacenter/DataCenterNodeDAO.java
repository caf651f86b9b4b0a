/*
 * Binds BaseDAO to DataCenterNodeEntity; it sits in the entity package beside that class, so the
 * entity needs no import.
 */
package com.solberix.plugin.dora.agent.entity.datacenter;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class DataCenterNodeDAO extends BaseDAO<DataCenterNodeEntity> {

    public DataCenterNodeDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DataCenterNodeEntity> getEntityClass() {
        return DataCenterNodeEntity.class;
    }
}
