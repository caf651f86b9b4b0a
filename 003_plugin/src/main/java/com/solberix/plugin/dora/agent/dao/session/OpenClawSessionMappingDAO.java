/*
 * Binds BaseDAO to OpenClawSessionMappingEntity: the constructor forwards its DAO session to the
 * base class.
 */
package com.solberix.plugin.dora.agent.dao.session;

import com.solberix.plugin.dora.agent.entity.session.OpenClawSessionMappingEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class OpenClawSessionMappingDAO extends BaseDAO<OpenClawSessionMappingEntity> {
  
  public OpenClawSessionMappingDAO(DAOSession session) {
    super(session);
  }
  
  /**
   * The class returned here must agree with the generic parameter, OpenClawSessionMappingEntity.
   */
  @Override
  protected Class<OpenClawSessionMappingEntity> getEntityClass() {
    return OpenClawSessionMappingEntity.class;
  }
}
