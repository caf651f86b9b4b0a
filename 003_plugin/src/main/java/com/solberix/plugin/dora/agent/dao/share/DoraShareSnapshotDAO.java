/*
 * Binds the generic BaseDAO to DoraShareSnapshotEntity: the constructor forwards its DAO session,
 * and getEntityClass names the entity type.
 */
package com.solberix.plugin.dora.agent.dao.share;

import com.solberix.plugin.dora.agent.entity.share.DoraShareSnapshotEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class DoraShareSnapshotDAO extends BaseDAO<DoraShareSnapshotEntity> {
  
  public DoraShareSnapshotDAO(DAOSession session) {
    super(session);
  }
  
  @Override
  protected Class<DoraShareSnapshotEntity> getEntityClass() {
    return DoraShareSnapshotEntity.class;
  }
}
