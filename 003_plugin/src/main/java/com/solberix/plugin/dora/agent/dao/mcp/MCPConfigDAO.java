/*
 * Same shape for MCPConfigEntity: the constructor hands its DAO session to BaseDAO, and the
 * overridden getEntityClass supplies the entity type.
 */
package com.solberix.plugin.dora.agent.dao.mcp;

import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class MCPConfigDAO extends BaseDAO<MCPConfigEntity> {
  
  public MCPConfigDAO(DAOSession session) {
    super(session);
  }
  
  @Override
  protected Class<MCPConfigEntity> getEntityClass() {
    return MCPConfigEntity.class;
  }
}
