/*
 * Binds the base DAO to DoraArtifactShareEntity: the session is passed to the superclass, and
 * getEntityClass names the entity type that class handles.
 */
package com.solberix.plugin.dora.agent.dao.share;

import com.solberix.plugin.dora.agent.entity.share.DoraArtifactShareEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 产物分享实体的 DAO
 */
public class DoraArtifactShareDAO extends BaseDAO<DoraArtifactShareEntity> {

    /**
     * @param session DAO 会话
     */
    public DoraArtifactShareDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return DoraArtifactShareEntity
     */
    @Override
    protected Class<DoraArtifactShareEntity> getEntityClass() {
        // Supplies the class literal that matches the generic type argument.
        return DoraArtifactShareEntity.class;
    }
}
