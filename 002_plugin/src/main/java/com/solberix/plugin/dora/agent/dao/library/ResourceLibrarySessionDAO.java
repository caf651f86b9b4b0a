/*
 * Binds the base DAO to ResourceLibrarySessionEntity: the constructor hands its session to the
 * superclass, and getEntityClass reports which entity class it operates on.
 */
package com.solberix.plugin.dora.agent.dao.library;

import com.solberix.plugin.dora.agent.entity.library.ResourceLibrarySessionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 资源库会话实体的 DAO。
 */
public class ResourceLibrarySessionDAO extends BaseDAO<ResourceLibrarySessionEntity> {

    /**
     * @param session DAO 会话
     */
    public ResourceLibrarySessionDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return ResourceLibrarySessionEntity
     */
    @Override
    protected Class<ResourceLibrarySessionEntity> getEntityClass() {
        // The Class return type forces this value to match the generic argument of BaseDAO.
        return ResourceLibrarySessionEntity.class;
    }
}
