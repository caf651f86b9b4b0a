/*
 * Builds the list of DAOProvider entries that pair each Dora auth entity class with its DAO class.
 * It covers the current role, permission, binding, reachability and scope entities, plus the
 * legacy reachability and scope entities from the upgrade package. providers() is the only public
 * entry point. It calls provider() once per pair, and provider() wraps the two classes in an
 * anonymous DAOProvider that just hands them back. A new entity or DAO needs its own line in the
 * array here.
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

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private DoraAuthDAOProviders() {
    }

    public static DAOProvider[] providers() {
        // Each call returns a new array of ten providers. The order in the array is the order
        // listed here.
        return new DAOProvider[] {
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
     * The parameters are final so the anonymous class can capture them. The DAO class is bounded
     * by BaseDAO, but the entity class is not checked against the DAO's entity type.
     */
    private static DAOProvider provider(final Class<?> entityClass, final Class<? extends BaseDAO> daoClass) {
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
