/*
 * Binds BaseDAO to DoraSessionMessageEntity through the session passed in.
 */
package com.solberix.plugin.dora.agent.dao.session;

import com.solberix.plugin.dora.agent.entity.session.DoraSessionMessageEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

/**
 * @deprecated 消息表已废弃
 */
@Deprecated
public class DoraSessionMessageDAO extends BaseDAO<DoraSessionMessageEntity> {
  
  public DoraSessionMessageDAO(DAOSession session) {
    super(session);
  }
  
  /**
   * The class returned here must agree with the generic parameter, DoraSessionMessageEntity, that
   * the class is declared with.
   */
  @Override
  protected Class<DoraSessionMessageEntity> getEntityClass() {
    return DoraSessionMessageEntity.class;
  }
}
