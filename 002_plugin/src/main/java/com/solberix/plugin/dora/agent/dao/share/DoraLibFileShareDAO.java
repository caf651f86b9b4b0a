/*
 * Binds the base DAO to DoraLibFileShareEntity: the constructor forwards the DAO session, and
 * getEntityClass tells the superclass which entity type it manages.
 */
package com.solberix.plugin.dora.agent.dao.share;

import com.solberix.plugin.dora.agent.entity.share.DoraLibFileShareEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * 资源库文件分享实体的 DAO。
 */
public class DoraLibFileShareDAO extends BaseDAO<DoraLibFileShareEntity> {

    /**
     * @param session DAO 会话
     */
    public DoraLibFileShareDAO(DAOSession session) {
        super(session);
    }

    /**
     * @return DoraLibFileShareEntity
     */
    @Override
    protected Class<DoraLibFileShareEntity> getEntityClass() {
        // Returns the class literal matching the generic type argument.
        return DoraLibFileShareEntity.class;
    }
}
