/*
 * Binds the generic BaseDAO to LLMConfigEntity: the constructor passes its DAO session straight to
 * the base class, and getEntityClass names the entity type.
 */
package com.solberix.plugin.dora.agent.dao.llm;

import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LLMConfigDAO extends BaseDAO<LLMConfigEntity> {
  
  public LLMConfigDAO(DAOSession session) {
    super(session);
  }
  
  @Override
  protected Class<LLMConfigEntity> getEntityClass() {
    return LLMConfigEntity.class;
  }
}
