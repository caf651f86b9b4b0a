/*
 * Gives data access for ImAccountMappingEntity by tying the generic BaseDAO to that entity type
 * over the DAOSession the caller supplies.
 */
package com.solberix.plugin.dora.im.dao;

import com.solberix.plugin.dora.im.entity.ImAccountMappingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class ImAccountMappingDAO extends BaseDAO<ImAccountMappingEntity> {

    public ImAccountMappingDAO(DAOSession session) {
        super(session);
    }

    /**
     * Tells BaseDAO which entity class this DAO reads and writes.
     */
    @Override
    protected Class<ImAccountMappingEntity> getEntityClass() {
        return ImAccountMappingEntity.class;
    }
}
