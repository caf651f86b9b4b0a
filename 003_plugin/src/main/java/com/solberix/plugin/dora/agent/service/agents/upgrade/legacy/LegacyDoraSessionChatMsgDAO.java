/*
 * Gives BaseDAO access to rows of the legacy fine_dora_agent_session_chat_msg table, mapped
 * through LegacyDoraSessionChatMsgEntity.
 */
package com.solberix.plugin.dora.agent.service.agents.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * @description fine_dora_agent_session_chat_msg 旧表 DAO
 */
public class LegacyDoraSessionChatMsgDAO extends BaseDAO<LegacyDoraSessionChatMsgEntity> {

    public LegacyDoraSessionChatMsgDAO(DAOSession daoSession) {
        super(daoSession);
    }

    @Override
    protected Class<LegacyDoraSessionChatMsgEntity> getEntityClass() {
        return LegacyDoraSessionChatMsgEntity.class;
    }
}
