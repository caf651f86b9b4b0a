/*
 * Binds the generic BaseDAO to DoraSessionEntity: the constructor forwards its DAO session, and
 * getEntityClass names the entity type.
 */
package com.solberix.plugin.dora.agent.dao.session;

import com.solberix.plugin.dora.agent.entity.session.DoraSessionEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class DoraSessionDAO extends BaseDAO<DoraSessionEntity> {
  
  public DoraSessionDAO(DAOSession session) {
    super(session);
  }
  
  @Override
  protected Class<DoraSessionEntity> getEntityClass() {
    return DoraSessionEntity.class;
  }
}
