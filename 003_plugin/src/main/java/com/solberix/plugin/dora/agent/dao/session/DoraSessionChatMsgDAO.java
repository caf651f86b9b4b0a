/*
 * Binds BaseDAO to DoraSessionChatMsgEntity through the session passed in.
 */
package com.solberix.plugin.dora.agent.dao.session;

import com.solberix.plugin.dora.agent.entity.session.DoraSessionChatMsgEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * @deprecated 消息表已废弃
 */
@Deprecated
public class DoraSessionChatMsgDAO extends BaseDAO<DoraSessionChatMsgEntity> {
  
  public DoraSessionChatMsgDAO(DAOSession session) {
    super(session);
  }
  
  /**
   * The class returned here must agree with the generic parameter, DoraSessionChatMsgEntity, that
   * the class is declared with.
   */
  @Override
  protected Class<DoraSessionChatMsgEntity> getEntityClass() {
    return DoraSessionChatMsgEntity.class;
  }
}
