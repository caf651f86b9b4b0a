package com.solberix.plugin.dora.agent.dao.fr;

import com.solberix.plugin.dora.agent.entity.fr.FRUserBindingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * FR 用户绑定 DAO
 *
 * 继承 SolbeRix BaseDAO，实现 getEntityClass() 指定实体类型。
 */
public class FRUserBindingDAO extends BaseDAO<FRUserBindingEntity> {

    /**
     * 构造 DAO
     *
     * @param session DAO 会话
     */
    public FRUserBindingDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<FRUserBindingEntity> getEntityClass() {
        return FRUserBindingEntity.class;
    }
}
