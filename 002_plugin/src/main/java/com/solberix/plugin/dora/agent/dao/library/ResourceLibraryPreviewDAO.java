/*
 * Binds the base DAO to ResourceLibraryPreviewEntity: the constructor passes the DAO session up,
 * and getEntityClass tells the superclass which entity type it works on.
 */
package com.solberix.plugin.dora.agent.dao.library;

import com.solberix.plugin.dora.agent.entity.library.ResourceLibraryPreviewEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 资源库文件预览记录实体的 DAO。
 */
public class ResourceLibraryPreviewDAO extends BaseDAO<ResourceLibraryPreviewEntity> {

    /**
     * @param session DAO 会话
     */
    public ResourceLibraryPreviewDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return ResourceLibraryPreviewEntity
     */
    @Override
    protected Class<ResourceLibraryPreviewEntity> getEntityClass() {
        // The declared return type ties this literal to the generic argument, so the two cannot
        // drift apart.
        return ResourceLibraryPreviewEntity.class;
    }
}
