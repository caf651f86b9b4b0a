/*
 * Gives the framework a DAO bound to the legacy principal scope entity, so the scope migration can
 * read those rows through a session.
 */
package com.solberix.plugin.dora.auth.upgrade.legacy;

import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.session.DAOSession;

public class LegacyDoraPrincipalScopeEntryDAO extends BaseDAO<LegacyDoraPrincipalScopeEntryEntity> {
    public LegacyDoraPrincipalScopeEntryDAO(DAOSession session) {
        super(session);
    }

    @Override
    protected Class<LegacyDoraPrincipalScopeEntryEntity> getEntityClass() {
        return LegacyDoraPrincipalScopeEntryEntity.class;
    }
}
