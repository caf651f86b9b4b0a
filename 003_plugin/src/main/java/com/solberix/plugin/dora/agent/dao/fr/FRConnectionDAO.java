package com.solberix.plugin.dora.agent.dao.fr;

import com.solberix.plugin.dora.agent.entity.fr.FRConnectionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * FR 连接配置 DAO
 *
 * 继承 SolbeRix BaseDAO，实现 getEntityClass() 指定实体类型。
 */
public class FRConnectionDAO extends BaseDAO<FRConnectionEntity> {

    /**
     * 构造 DAO
     *
     * @param session DAO 会话
     */
    public FRConnectionDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<FRConnectionEntity> getEntityClass() {
        return FRConnectionEntity.class;
    }
}
