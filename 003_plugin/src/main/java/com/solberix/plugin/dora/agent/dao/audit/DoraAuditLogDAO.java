/*
 * Provides persistence access for audit log entries, using the generic BaseDAO bound to the audit
 * entity.
 */
package com.solberix.plugin.dora.agent.dao.audit;

import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class DoraAuditLogDAO extends BaseDAO<DoraAuditLogEntity> {

    public DoraAuditLogDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<DoraAuditLogEntity> getEntityClass() {
        // Tells the generic base which entity this DAO handles.
        return DoraAuditLogEntity.class;
    }
}
