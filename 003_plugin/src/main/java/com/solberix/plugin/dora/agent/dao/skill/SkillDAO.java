/*
 * Binds the generic BaseDAO to SkillEntity: the constructor forwards its DAO session, and
 * getEntityClass names the entity type.
 */
package com.solberix.plugin.dora.agent.dao.skill;

import com.solberix.plugin.dora.agent.entity.skill.SkillEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class SkillDAO extends BaseDAO<SkillEntity> {
  
  public SkillDAO(DAOSession session) {
    super(session);
  }
  
  @Override
  protected Class<SkillEntity> getEntityClass() {
    return SkillEntity.class;
  }
}
