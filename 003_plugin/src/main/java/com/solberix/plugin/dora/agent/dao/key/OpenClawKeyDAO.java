package com.solberix.plugin.dora.agent.dao.key;

import com.solberix.plugin.dora.agent.entity.key.OpenClawKeyEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * OpenClaw Group Chat 访问 Key DAO
 *
 * 继承 BaseDAO，具体实体通过 getEntityClass() 指定。
 */
public class OpenClawKeyDAO extends BaseDAO<OpenClawKeyEntity> {

    /**
     * 构造 DAO
     *
     * @param session DAO 会话
     */
    public OpenClawKeyDAO(DAOSession session) {
        // The session is handed unchanged to BaseDAO, which provides every read and write for key
        // rows.
        super(session);
    }

    /**
     * 指定本 DAO 对应的实体类
     */
    @Override
    protected Class<OpenClawKeyEntity> getEntityClass() {
        // Must match the type parameter of BaseDAO.
        return OpenClawKeyEntity.class;
    }
}
