/*
 * Copies every row it is given for three scheduled-push tables (execution batches, execution
 * targets and conversation mappings) from the Legacy entity types into the current entity types.
 * getTransfer returns one Entity2EntityTransfer per table. Each transfer names the DAO class to
 * read from and the DAO class to write to. Its processData turns the list of source entities it
 * receives into new target entities by copying each mapped field. The three transfers keep no
 * state of their own and share only the private getTableName helper, which supplies table names
 * for the log lines.
 */
package com.solberix.plugin.dora.agent.service.scheduled.upgrade;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.upgrade.ConversationUpgradeAction;
import com.solberix.plugin.conversation.upgrade.transfer.ConversationDataTransfer;
import com.solberix.plugin.conversation.upgrade.transfer.Entity2EntityTransfer;
import com.solberix.plugin.conversation.upgrade.version.ConversationVersion;
import com.solberix.plugin.dora.agent.dao.ScheduledPushConversationMappingDAO;
import com.solberix.plugin.dora.agent.dao.ScheduledPushExecutionBatchDAO;
import com.solberix.plugin.dora.agent.dao.ScheduledPushExecutionTargetDAO;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionBatchEntity;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionTargetEntity;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushConversationMappingDAO;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionBatchDAO;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionBatchEntity;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionTargetDAO;
import com.solberix.plugin.dora.agent.service.scheduled.upgrade.legacy.LegacyScheduledPushExecutionTargetEntity;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.BaseDAO;
import com.fr.stable.db.dao.DAOContext;
import com.fr.third.javax.persistence.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 定时推送表名变更迁移。
 * <p>
 * 通过旧表各自的 DAO 和实体读取数据，按字段映射后写入新表。
 */
@AutoBind
public class FineScheduledPushTableRenameUpgradeAction implements ConversationUpgradeAction {
    /**
     * Creates new transfer objects on each call and returns them in a fixed order: batches, then
     * targets, then conversation mappings. Arrays.asList gives a fixed-size list, so adding or
     * removing transfers on the result throws UnsupportedOperationException.
     */
    @Override
    public List<ConversationDataTransfer> getTransfer() {
        return Arrays.asList(
                scheduledPushExecutionBatchTransfer(),
                scheduledPushExecutionTargetTransfer(),
                scheduledPushConversationMappingTransfer()
        );
    }

    /**
     * Builds a new ConversationVersion from constant parts on each call; within this class these
     * parts are the only thing that ties the action to a version.
     */
    @Override
    public ConversationVersion getVersion() {
        return new ConversationVersion("2026", 0, 6, 0);
    }

    /**
     * Batch transfer: reads through LegacyScheduledPushExecutionBatchDAO, writes through
     * ScheduledPushExecutionBatchDAO, and copies ten fields per row with no conversion.
     */
    public ConversationDataTransfer scheduledPushExecutionBatchTransfer() {
        return new Entity2EntityTransfer<LegacyScheduledPushExecutionBatchEntity, ScheduledPushExecutionBatchEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyScheduledPushExecutionBatchEntity>> getFromTableDAOClass() {
                return LegacyScheduledPushExecutionBatchDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<ScheduledPushExecutionBatchEntity>> getToTableDAOClass() {
                return ScheduledPushExecutionBatchDAO.class;
            }

            @Override
            protected List<ScheduledPushExecutionBatchEntity> processData(List<LegacyScheduledPushExecutionBatchEntity> fromData, DAOContext ctx) {
                // Logs the source row count and both table names before mapping. The qualified
                // this selects the outer class's private getTableName, so the call keeps resolving
                // there even if Entity2EntityTransfer declares a method with the same name.
                // fromData must not be null, because size() is called on it first. An empty list
                // logs 0 rows and yields an empty result.
                FineLoggerFactory.getLogger().info(
                        "{} rows in table {} will be migrated to table {}",
                        fromData.size(),
                        FineScheduledPushTableRenameUpgradeAction.this.getTableName(LegacyScheduledPushExecutionBatchEntity.class),
                        FineScheduledPushTableRenameUpgradeAction.this.getTableName(ScheduledPushExecutionBatchEntity.class)
                );
                List<ScheduledPushExecutionBatchEntity> result = new ArrayList<>();
                for (LegacyScheduledPushExecutionBatchEntity from : fromData) {
                    // One new target entity per source row. Only the fields set below carry over,
                    // so a field added to the target entity keeps its constructor default until a
                    // matching line is added here.
                    ScheduledPushExecutionBatchEntity to = new ScheduledPushExecutionBatchEntity();
                    // The id is copied as is rather than regenerated, so each migrated row keeps
                    // the same id value it had in the source table.
                    to.setId(from.getId());
                    to.setTaskId(from.getTaskId());
                    to.setExecutionTime(from.getExecutionTime());
                    to.setStatus(from.getStatus());
                    to.setSendMessage(from.getSendMessage());
                    to.setConditionQueryId(from.getConditionQueryId());
                    to.setContentQueryId(from.getContentQueryId());
                    to.setErrorMessage(from.getErrorMessage());
                    to.setCreatedAt(from.getCreatedAt());
                    to.setUpdatedAt(from.getUpdatedAt());
                    result.add(to);
                }
                return result;
            }
        };
    }

    /**
     * Target transfer: reads through LegacyScheduledPushExecutionTargetDAO, writes through
     * ScheduledPushExecutionTargetDAO, and copies twelve fields per row with no conversion.
     */
    public ConversationDataTransfer scheduledPushExecutionTargetTransfer() {
        return new Entity2EntityTransfer<LegacyScheduledPushExecutionTargetEntity, ScheduledPushExecutionTargetEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyScheduledPushExecutionTargetEntity>> getFromTableDAOClass() {
                return LegacyScheduledPushExecutionTargetDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<ScheduledPushExecutionTargetEntity>> getToTableDAOClass() {
                return ScheduledPushExecutionTargetDAO.class;
            }

            @Override
            protected List<ScheduledPushExecutionTargetEntity> processData(List<LegacyScheduledPushExecutionTargetEntity> fromData, DAOContext ctx) {
                FineLoggerFactory.getLogger().info(
                        "{} rows in table {} will be migrated to table {}",
                        fromData.size(),
                        FineScheduledPushTableRenameUpgradeAction.this.getTableName(LegacyScheduledPushExecutionTargetEntity.class),
                        FineScheduledPushTableRenameUpgradeAction.this.getTableName(ScheduledPushExecutionTargetEntity.class)
                );
                List<ScheduledPushExecutionTargetEntity> result = new ArrayList<>();
                for (LegacyScheduledPushExecutionTargetEntity from : fromData) {
                    ScheduledPushExecutionTargetEntity to = new ScheduledPushExecutionTargetEntity();
                    to.setId(from.getId());
                    // batchId is copied unchanged, and the batch transfer also copies batch ids
                    // unchanged, so a target's batchId still equals the id of the batch row it
                    // matched in the source data.
                    to.setBatchId(from.getBatchId());
                    to.setTaskId(from.getTaskId());
                    to.setTargetType(from.getTargetType());
                    to.setTargetId(from.getTargetId());
                    to.setUserName(from.getUserName());
                    to.setStatus(from.getStatus());
                    to.setMonitorQueryId(from.getMonitorQueryId());
                    to.setMonitorSessionId(from.getMonitorSessionId());
                    to.setErrorMessage(from.getErrorMessage());
                    to.setCreatedAt(from.getCreatedAt());
                    to.setUpdatedAt(from.getUpdatedAt());
                    result.add(to);
                }
                return result;
            }
        };
    }

    /**
     * Conversation mapping transfer: reads through LegacyScheduledPushConversationMappingDAO,
     * writes through ScheduledPushConversationMappingDAO, and copies ten fields per row with no
     * conversion.
     */
    public ConversationDataTransfer scheduledPushConversationMappingTransfer() {
        return new Entity2EntityTransfer<LegacyScheduledPushConversationMappingEntity, ScheduledPushConversationMappingEntity>() {
            @Override
            protected Class<? extends BaseDAO<LegacyScheduledPushConversationMappingEntity>> getFromTableDAOClass() {
                return LegacyScheduledPushConversationMappingDAO.class;
            }

            @Override
            protected Class<? extends BaseDAO<ScheduledPushConversationMappingEntity>> getToTableDAOClass() {
                return ScheduledPushConversationMappingDAO.class;
            }

            @Override
            protected List<ScheduledPushConversationMappingEntity> processData(List<LegacyScheduledPushConversationMappingEntity> fromData, DAOContext ctx) {
                FineLoggerFactory.getLogger().info(
                        "{} rows in table {} will be migrated to table {}",
                        fromData.size(),
                        FineScheduledPushTableRenameUpgradeAction.this.getTableName(LegacyScheduledPushConversationMappingEntity.class),
                        FineScheduledPushTableRenameUpgradeAction.this.getTableName(ScheduledPushConversationMappingEntity.class)
                );
                List<ScheduledPushConversationMappingEntity> result = new ArrayList<>();
                for (LegacyScheduledPushConversationMappingEntity from : fromData) {
                    ScheduledPushConversationMappingEntity to = new ScheduledPushConversationMappingEntity();
                    to.setId(from.getId());
                    // taskId is copied unchanged here as in the other two transfers, so task ids
                    // line up across all three target tables exactly as they did across the source
                    // tables.
                    to.setTaskId(from.getTaskId());
                    to.setOwnerType(from.getOwnerType());
                    to.setOwnerId(from.getOwnerId());
                    to.setScope(from.getScope());
                    to.setConversationId(from.getConversationId());
                    to.setExternalRef(from.getExternalRef());
                    // unreadCount moves across as is; it is not recounted from any other table.
                    to.setUnreadCount(from.getUnreadCount());
                    to.setCreatedAt(from.getCreatedAt());
                    to.setUpdatedAt(from.getUpdatedAt());
                    result.add(to);
                }
                return result;
            }
        };
    }

    private String getTableName(Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        return table == null ? entityClass.getSimpleName() : table.name();
    }
}
