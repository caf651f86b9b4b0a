/*
 * Binds the base DAO to ResourceLibraryFileEntity: the session goes to the superclass, and
 * getEntityClass names the entity type it handles.
 */
package com.solberix.plugin.dora.agent.dao.library;

import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryFileEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 资源库文件实体的 DAO。
 */
public class ResourceLibraryFileDAO extends BaseDAO<ResourceLibraryFileEntity> {

    /**
     * @param session DAO 会话
     */
    public ResourceLibraryFileDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return ResourceLibraryFileEntity
     */
    @Override
    protected Class<ResourceLibraryFileEntity> getEntityClass() {
        // Hands the base class the class literal that matches the generic type argument.
        return ResourceLibraryFileEntity.class;
    }
}
