/*
 * Supplies the DAOProvider entries that pair each auth entity class with the DAO class that
 * handles it: seven entities from the entity package and three from the upgrade.legacy package.
 * Each pair is wrapped in a small anonymous provider, and providers() returns them together as one
 * array for whatever registers them.
 */
package com.solberix.plugin.dora.auth.support;

import com.solberix.plugin.dora.auth.dao.DoraAgentReachabilityEntryDAO;
import com.solberix.plugin.dora.auth.dao.DoraAgentReachabilityRuleDAO;
import com.solberix.plugin.dora.auth.dao.DoraPermissionDAO;
import com.solberix.plugin.dora.auth.dao.DoraPrincipalRoleBindingDAO;
import com.solberix.plugin.dora.auth.dao.DoraPrincipalScopeEntryDAO;
import com.solberix.plugin.dora.auth.dao.DoraRoleDAO;
import com.solberix.plugin.dora.auth.dao.DoraRolePermissionDAO;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.entity.DoraPermissionEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalRoleBindingEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraRoleEntity;
import com.solberix.plugin.dora.auth.entity.DoraRolePermissionEntity;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityEntryDAO;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityRuleDAO;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraPrincipalScopeEntryDAO;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraPrincipalScopeEntryEntity;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOProvider;

public final class DoraAuthDAOProviders {
    private DoraAuthDAOProviders() {
    }

    /**
     * Builds a new array on each call, so a caller may modify it without affecting later calls;
     * adding an entity means adding one provider line here with its DAO.
     */
    public static DAOProvider[] providers() {
        return new DAOProvider[]{
                provider(DoraRoleEntity.class, DoraRoleDAO.class),
                provider(DoraPermissionEntity.class, DoraPermissionDAO.class),
                provider(DoraRolePermissionEntity.class, DoraRolePermissionDAO.class),
                provider(DoraPrincipalRoleBindingEntity.class, DoraPrincipalRoleBindingDAO.class),
                provider(DoraAgentReachabilityRuleEntity.class, DoraAgentReachabilityRuleDAO.class),
                provider(DoraAgentReachabilityEntryEntity.class, DoraAgentReachabilityEntryDAO.class),
                provider(DoraPrincipalScopeEntryEntity.class, DoraPrincipalScopeEntryDAO.class),
                provider(LegacyDoraAgentReachabilityRuleEntity.class, LegacyDoraAgentReachabilityRuleDAO.class),
                provider(LegacyDoraAgentReachabilityEntryEntity.class, LegacyDoraAgentReachabilityEntryDAO.class),
                provider(LegacyDoraPrincipalScopeEntryEntity.class, LegacyDoraPrincipalScopeEntryDAO.class)
        };
    }

    /**
     * Parameters are final so the anonymous class can capture them; the provider only returns the
     * two classes it was given and does no checking of the pair.
     */
    private static DAOProvider provider(final Class<?> entityClass, final Class<? extends BaseDAO> daoClass) {
        // A new provider object per pair, holding no state beyond the two captured classes.
        return new DAOProvider() {
            @Override
            public Class getEntityClass() {
                return entityClass;
            }

            @Override
            public Class<? extends BaseDAO> getDAOClass() {
                return daoClass;
            }
        };
    }
}
