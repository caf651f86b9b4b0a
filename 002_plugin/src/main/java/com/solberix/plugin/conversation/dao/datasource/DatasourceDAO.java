package com.solberix.plugin.conversation.dao.datasource;

import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * DAO for DatasourceEntity rows, built on the DAOSession passed in.
 */
public class DatasourceDAO extends BaseDAO<DatasourceEntity> {

    public DatasourceDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DatasourceEntity> getEntityClass() {
        return DatasourceEntity.class;
    }
}
