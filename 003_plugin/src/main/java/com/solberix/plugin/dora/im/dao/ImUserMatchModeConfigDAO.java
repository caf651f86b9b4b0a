/*
 * Gives data access for ImUserMatchModeConfigEntity by tying the generic BaseDAO to that entity
 * type over the DAOSession the caller supplies.
 */
package com.solberix.plugin.dora.im.dao;

import com.solberix.plugin.dora.im.entity.ImUserMatchModeConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class ImUserMatchModeConfigDAO extends BaseDAO<ImUserMatchModeConfigEntity> {

    public ImUserMatchModeConfigDAO(DAOSession session) {
        super(session);
    }

    /**
     * Names the entity class that BaseDAO works with, matching the generic type.
     */
    @Override
    protected Class<ImUserMatchModeConfigEntity> getEntityClass() {
        return ImUserMatchModeConfigEntity.class;
    }
}
