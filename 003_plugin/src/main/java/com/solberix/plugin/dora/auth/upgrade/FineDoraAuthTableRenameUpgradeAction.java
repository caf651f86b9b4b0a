/*
 * Moves the data of three authorization tables into their current entity types by giving the
 * upgrade framework three transfers. Each transfer names a legacy DAO to read from, a current DAO
 * to write to, and a conversion. Each conversion logs how many rows are moving between which
 * tables, then builds one new entity per legacy row, copying the id and every mapped field as it
 * is. The three transfers share no state; the only helper they share is the table-name lookup used
 * in the log lines.
 */
package com.solberix.plugin.dora.auth.upgrade;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.Entity2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.dora.auth.dao.DoraAgentReachabilityEntryDAO;
import com.solberix.plugin.dora.auth.dao.DoraAgentReachabilityRuleDAO;
import com.solberix.plugin.dora.auth.dao.DoraPrincipalScopeEntryDAO;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.entity.DoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.entity.DoraPrincipalScopeEntryEntity;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityEntryDAO;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityEntryEntity;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityRuleDAO;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraAgentReachabilityRuleEntity;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraPrincipalScopeEntryDAO;
import com.solberix.plugin.dora.auth.upgrade.legacy.LegacyDoraPrincipalScopeEntryEntity;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.third.javax.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 3 x table migration from the legacy auth entities to the current ones
 */
@AutoBind
public class FineDoraAuthTableRenameUpgradeAction implements ConversationUpgradeAction {

    /**
     * Returns the three transfers in a fixed-size list in the order rule, entry, then principal
     * scope; each call builds a fresh set of transfer objects.
     */
    @Override
    public List<ConversationDataTransfer> getTransfer() {
        return Arrays.asList(
                doraAgentReachabilityRuleTransfer(),
                doraAgentReachabilityEntryTransfer(),
                doraPrincipalScopeEntryTransfer()
        );
    }

    /**
     * Version this upgrade is registered under; a new version object is created on each call
     * rather than shared.
     */
    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion("2026", 0, 6, 0);
    }

    /**
     * Transfer for reachability rules, reading through the legacy rule DAO and writing through the
     * current rule DAO.
     */
    public ConversationDataTransfer doraAgentReachabilityRuleTransfer() {
        return new Entity2EntityTransfer<LegacyDoraAgentReachabilityRuleEntity, DoraAgentReachabilityRuleEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyDoraAgentReachabilityRuleEntity>> getFromTableDAOClass() {
                return LegacyDoraAgentReachabilityRuleDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DoraAgentReachabilityRuleEntity>> getToTableDAOClass() {
                return DoraAgentReachabilityRuleDAO.class;
            }

            // Converts every legacy rule row into a new rule with the same id, agent id and base
            // mode; an empty input logs zero rows and returns an empty list, and the output keeps
            // the input order and size.
            @Override
            protected List<DoraAgentReachabilityRuleEntity> processData(List<LegacyDoraAgentReachabilityRuleEntity> fromData, DAOContext ctx) {
                FineLoggerFactory.getLogger().info("{} rows in table {} will be migrated to table {}", fromData.size(), getTableName(LegacyDoraAgentReachabilityRuleEntity.class), getTableName(DoraAgentReachabilityRuleEntity.class));
                List<DoraAgentReachabilityRuleEntity> result = new ArrayList<DoraAgentReachabilityRuleEntity>();
                for (LegacyDoraAgentReachabilityRuleEntity from : fromData) {
                    DoraAgentReachabilityRuleEntity to = new DoraAgentReachabilityRuleEntity();
                    // Copying the id instead of leaving it unset means each new row carries the
                    // key of the legacy row it came from.
                    to.setId(from.getId());
                    to.setAgentId(from.getAgentId());
                    to.setBaseMode(from.getBaseMode());
                    result.add(to);
                }
                return result;
            }
        };
    }

    /**
     * Transfer for reachability entries, which add a principal and an effect to the agent id.
     */
    public ConversationDataTransfer doraAgentReachabilityEntryTransfer() {
        return new Entity2EntityTransfer<LegacyDoraAgentReachabilityEntryEntity, DoraAgentReachabilityEntryEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyDoraAgentReachabilityEntryEntity>> getFromTableDAOClass() {
                return LegacyDoraAgentReachabilityEntryDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DoraAgentReachabilityEntryEntity>> getToTableDAOClass() {
                return DoraAgentReachabilityEntryDAO.class;
            }

            // Builds one entry per legacy row, copying id, agent id, principal type, principal id
            // and effect; enum values are passed straight through, so both entity types must
            // declare the same enum types for these setters to compile.
            @Override
            protected List<DoraAgentReachabilityEntryEntity> processData(List<LegacyDoraAgentReachabilityEntryEntity> fromData, DAOContext ctx) {
                FineLoggerFactory.getLogger().info("{} rows in table {} will be migrated to table {}", fromData.size(), getTableName(LegacyDoraAgentReachabilityEntryEntity.class), getTableName(DoraAgentReachabilityEntryEntity.class));
                List<DoraAgentReachabilityEntryEntity> result = new ArrayList<DoraAgentReachabilityEntryEntity>();
                for (LegacyDoraAgentReachabilityEntryEntity from : fromData) {
                    DoraAgentReachabilityEntryEntity to = new DoraAgentReachabilityEntryEntity();
                    to.setId(from.getId());
                    to.setAgentId(from.getAgentId());
                    to.setPrincipalType(from.getPrincipalType());
                    to.setPrincipalId(from.getPrincipalId());
                    to.setEffect(from.getEffect());
                    result.add(to);
                }
                return result;
            }
        };
    }

    /**
     * Transfer for principal scope entries, the only one of the three with no agent id, recording
     * a resource type and scope instead.
     */
    public ConversationDataTransfer doraPrincipalScopeEntryTransfer() {
        return new Entity2EntityTransfer<LegacyDoraPrincipalScopeEntryEntity, DoraPrincipalScopeEntryEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyDoraPrincipalScopeEntryEntity>> getFromTableDAOClass() {
                return LegacyDoraPrincipalScopeEntryDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<DoraPrincipalScopeEntryEntity>> getToTableDAOClass() {
                return DoraPrincipalScopeEntryDAO.class;
            }

            // Same one-to-one copy for the six fields of a scope entry; for example three legacy
            // rows yield three new entities in the same order, each keeping its original id.
            @Override
            protected List<DoraPrincipalScopeEntryEntity> processData(List<LegacyDoraPrincipalScopeEntryEntity> fromData, DAOContext ctx) {
                FineLoggerFactory.getLogger().info("{} rows in table {} will be migrated to table {}", fromData.size(), getTableName(LegacyDoraPrincipalScopeEntryEntity.class), getTableName(DoraPrincipalScopeEntryEntity.class));
                List<DoraPrincipalScopeEntryEntity> result = new ArrayList<DoraPrincipalScopeEntryEntity>();
                for (LegacyDoraPrincipalScopeEntryEntity from : fromData) {
                    DoraPrincipalScopeEntryEntity to = new DoraPrincipalScopeEntryEntity();
                    to.setId(from.getId());
                    to.setPrincipalType(from.getPrincipalType());
                    to.setPrincipalId(from.getPrincipalId());
                    to.setResourceType(from.getResourceType());
                    to.setScope(from.getScope());
                    to.setEffect(from.getEffect());
                    result.add(to);
                }
                return result;
            }
        };
    }

    /**
     * Name shown in the log line: the Table annotation's name when present, otherwise the simple
     * class name, so the legacy scope entry class logs as fine_dora_auth_principal_scope_entry.
     */
    private String getTableName(Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        return table == null ? entityClass.getSimpleName() : table.name();
    }
}
