/*
 * Pairs the generic BaseDAO with AgentMCPRefEntity: the DAO session goes unchanged to the base
 * class, and getEntityClass reports which entity type it serves.
 */
package com.solberix.plugin.dora.agent.dao.mcp;

import com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class AgentMCPRefDAO extends BaseDAO<AgentMCPRefEntity> {
  
  public AgentMCPRefDAO(DAOSession session) {
    super(session);
  }
  
  @Override
  protected Class<AgentMCPRefEntity> getEntityClass() {
    return AgentMCPRefEntity.class;
  }
}
