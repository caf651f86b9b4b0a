/*
 * Gives data access for ImSessionMappingEntity by tying the generic BaseDAO to that entity type
 * over the DAOSession the caller supplies.
 */
package com.solberix.plugin.dora.im.dao;

import com.solberix.plugin.dora.im.entity.ImSessionMappingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class ImSessionMappingDAO extends BaseDAO<ImSessionMappingEntity> {

    public ImSessionMappingDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells BaseDAO which entity class this DAO reads and writes.
     */
    @Override
    protected Class<ImSessionMappingEntity> getEntityClass() {
        return ImSessionMappingEntity.class;
    }
}
