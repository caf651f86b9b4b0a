/*
 * Gives QuerySqlLogEntity a DAO built on BaseDAO, taking the DAO session in its constructor.
 */
package com.solberix.plugin.dora.agent.dao.monitor;

import com.solberix.plugin.dora.agent.entity.monitor.QuerySqlLogEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class QuerySqlLogDAO extends BaseDAO<QuerySqlLogEntity> {
  
  public QuerySqlLogDAO(DAOSession session) {
    super(session);
  }
  
  /**
   * The class returned here must match the generic parameter QuerySqlLogEntity.
   */
  @Override
  protected Class<QuerySqlLogEntity> getEntityClass() {
    return QuerySqlLogEntity.class;
  }
}
