/*
 * Records audit entries around operations and answers paged audit log queries. The record methods
 * run the supplied operation first. They then turn each command that is flagged modified and
 * carries a module, object type, action and an object id or name into an entity saved through the
 * repository. Save errors are logged and not rethrown. The query path copies and normalizes the
 * request (default time window, page bounds, operator restriction for non-admins), builds one
 * condition for the count and another for the page, and maps the entities to DTOs.
 */
package com.solberix.plugin.dora.agent.service.audit.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;
import com.solberix.plugin.dora.agent.repository.DoraAuditLogRepo;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;
import com.solberix.plugin.dora.agent.service.dto.audit.DoraAuditLogDTO;
import com.solberix.plugin.dora.agent.service.dto.audit.DoraAuditLogPageDTO;
import com.solberix.plugin.dora.agent.service.dto.audit.DoraAuditLogQueryDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.Restriction;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;
import com.fr.stable.query.restriction.impl.OrRestriction;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

@AutoBind
public class FineDoraAuditLogService implements DoraAuditLogService {

    /**
     * Default query window in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000. It is used only
     * when a query gives neither a start nor an end time.
     */
    private static final long DEFAULT_QUERY_INTERVAL = 7 * 24 * 60 * 60 * 1000L;
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static final int MAX_PAGE_SIZE = 100;
    /**
     * Stored as operator id and name when a command has no operator, or when the operator has no
     * user id.
     */
    private static final String UNKNOWN_USER = "unknown";

    /**
     * Resolved once when the service is constructed and shared by both the save path and the query
     * path.
     */
    private final DoraAuditLogRepo auditLogRepo = ConversationContext.getBean(DoraAuditLogRepo.class);

    @Override
    public <T> T record(AuditCommand command, Supplier<T> operation) {
        List<AuditCommand> commands = new ArrayList<AuditCommand>();
        commands.add(command);
        return recordBatch(commands, operation);
    }

    @Override
    public <T> T recordAttempt(AuditCommand command, Supplier<T> operation) {
        try {
            T result = operation.get();
            markSuccess(command);
            // Saving happens after the operation returns, and a failed save is only logged, so the
            // caller still gets the result.
            saveModifiedCommands(Collections.singletonList(command));
            return result;
        } catch (RuntimeException e) {
            markFailure(command);
            saveModifiedCommands(Collections.singletonList(command));
            throw e;
        }
    }

    @Override
    public <T> T recordBatch(List<AuditCommand> commands, Supplier<T> operation) {
        T result = operation.get();
        // The list is copied after the operation has run, so entities are built from the commands
        // it holds at that moment, including any flags or results the operation set on them.
        saveModifiedCommands(snapshotCommands(commands));
        return result;
    }

    @Override
    public DoraAuditLogPageDTO query(DoraAuditLogQueryDTO query, UserAuthority userAuthority) {
        // A null query is treated as an empty one, which then picks up every default in
        // normalizeQuery.
        DoraAuditLogQueryDTO safeQuery = query == null ? new DoraAuditLogQueryDTO() : query;
        DoraAuditLogQueryDTO normalizedQuery = normalizeQuery(safeQuery, userAuthority);
        PageResult<DoraAuditLogEntity> pageResult = queryAuditLogs(normalizedQuery);
        // A null page result and an empty item list both give an empty item list; the total falls
        // back to 0 only when the page result itself is null.
        List<DoraAuditLogDTO> items = pageResult == null || CollectionUtils.isEmpty(pageResult.getItems())
                ? Collections.<DoraAuditLogDTO>emptyList()
                : pageResult.getItems().stream().map(DoraAuditLogDTO::fromEntity).collect(Collectors.toList());
        long total = pageResult == null ? 0L : pageResult.getTotal();
        // The page and size returned are the normalized ones, e.g. a request for page 0 and size
        // 500 reports page 1 and size 100.
        return new DoraAuditLogPageDTO(normalizedQuery.getPage(), normalizedQuery.getPageSize(), total, items);
    }

    private void saveModifiedCommands(List<AuditCommand> commands) {
        List<DoraAuditLogEntity> entities = toAuditLogEntities(commands);
        // When every command was filtered out, the method returns early instead of calling the
        // repository with an empty batch.
        if (CollectionUtils.isEmpty(entities)) {
            return;
        }
        try {
            auditLogRepo.batchSave(entities);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Audit log save failed", e);
        }
    }

    private List<AuditCommand> snapshotCommands(List<AuditCommand> commands) {
        if (CollectionUtils.isEmpty(commands)) {
            return Collections.emptyList();
        }
        return new ArrayList<AuditCommand>(commands);
    }

    private List<DoraAuditLogEntity> toAuditLogEntities(List<AuditCommand> commands) {
        if (CollectionUtils.isEmpty(commands)) {
            return Collections.emptyList();
        }
        List<DoraAuditLogEntity> entities = new ArrayList<DoraAuditLogEntity>();
        // One timestamp is taken per call, so all entities from the same batch share the same
        // createdAt.
        long now = System.currentTimeMillis();
        for (AuditCommand command : commands) {
            // Commands that do not qualify are skipped without failing the rest of the batch.
            if (!isValidModifiedCommand(command)) {
                continue;
            }
            DoraAuditLogEntity entity = new DoraAuditLogEntity();
            // Each entity gets a fresh random UUID as its id.
            entity.setId(UUID.randomUUID().toString());
            entity.setOperatorUserId(resolveUserId(command.getOperator()));
            entity.setOperatorUserName(resolveUserName(command.getOperator()));
            entity.setModule(normalizeCode(command.getModule()));
            entity.setObjectType(normalizeCode(command.getObjectType()));
            entity.setObjectId(command.getObjectId());
            entity.setObjectName(command.getObjectName());
            entity.setAction(normalizeCode(command.getAction()));
            entity.setResult(resolveResult(command));
            entity.setDetailJson(command.getDetailJson());
            entity.setCreatedAt(now);
            entities.add(entity);
        }
        return entities;
    }

    /**
     * A command qualifies only if modified is exactly TRUE (null counts as not modified), module,
     * object type and action are non-empty, and at least one of object id or object name is
     * non-empty.
     */
    private boolean isValidModifiedCommand(AuditCommand command) {
        return command != null
                && Boolean.TRUE.equals(command.getModified())
                && StringUtils.isNotEmpty(command.getModule())
                && StringUtils.isNotEmpty(command.getObjectType())
                && StringUtils.isNotEmpty(command.getAction())
                && (StringUtils.isNotEmpty(command.getObjectId()) || StringUtils.isNotEmpty(command.getObjectName()));
    }

    private void markSuccess(AuditCommand command) {
        if (command == null) {
            return;
        }
        // Existing values are kept, so a command the operation already set to modified false stays
        // unlogged.
        if (command.getResult() == null) {
            command.setResult("SUCCESS");
        }
        if (command.getModified() == null) {
            command.setModified(true);
        }
    }

    private void markFailure(AuditCommand command) {
        if (command == null) {
            return;
        }
        // These values override anything set earlier, so a failed attempt is eligible for logging
        // as long as the other field checks pass.
        command.setResult("FAILURE");
        command.setModified(true);
    }

    private String resolveResult(AuditCommand command) {
        // A null or empty result is stored as SUCCESS; any other value is trimmed, e.g. " FAILURE
        // " becomes "FAILURE".
        return StringUtils.isEmpty(command.getResult()) ? "SUCCESS" : normalizeCode(command.getResult());
    }

    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())) {
            return UNKNOWN_USER;
        }
        return userAuthority.getUserId();
    }

    /**
     * Falls back from user name to user id and then to unknown, e.g. an operator with id u1 and no
     * name is stored with the name u1.
     */
    private String resolveUserName(UserAuthority userAuthority) {
        if (userAuthority == null) {
            return UNKNOWN_USER;
        }
        if (StringUtils.isNotEmpty(userAuthority.getUserName())) {
            return userAuthority.getUserName();
        }
        return resolveUserId(userAuthority);
    }

    private String normalizeCode(String value) {
        // Only trims whitespace; case is left as given and null stays null.
        return value == null ? null : value.trim();
    }

    private PageResult<DoraAuditLogEntity> queryAuditLogs(DoraAuditLogQueryDTO query) {
        try {
            // Separate conditions are built for counting and for paging, so the sort, skip and
            // limit added below do not affect the total.
            QueryConditionImpl countCondition = buildCondition(query);
            long total = auditLogRepo.count(countCondition);
            QueryConditionImpl pageCondition = buildCondition(query);
            pageCondition.addSort("createdAt", true);
            // Skip is computed as a long so the multiplication cannot overflow an int; page 3 with
            // size 20 skips (3 − 1) × 20 = 40 rows.
            pageCondition.skip((long) (query.getPage() - 1) * query.getPageSize());
            pageCondition.count(query.getPageSize());
            return new PageResult<DoraAuditLogEntity>(auditLogRepo.query(pageCondition), total);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Audit log query failed", e);
            return new PageResult<DoraAuditLogEntity>(Collections.<DoraAuditLogEntity>emptyList(), 0L);
        }
    }

    private QueryConditionImpl buildCondition(DoraAuditLogQueryDTO query) {
        QueryConditionImpl condition = new QueryConditionImpl();
        // Each filter is added only when it is set; an unset start or end time leaves that side of
        // the range open.
        if (query.getStartTime() != null) {
            condition.addRestriction(new GteRestriction("createdAt", query.getStartTime()));
        }
        if (query.getEndTime() != null) {
            condition.addRestriction(new LteRestriction("createdAt", query.getEndTime()));
        }
        if (StringUtils.isNotEmpty(query.getOperatorUserId())) {
            condition.addRestriction(new EqRestriction("operatorUserId", query.getOperatorUserId()));
        }
        if (StringUtils.isNotEmpty(query.getModule())) {
            condition.addRestriction(new EqRestriction("module", query.getModule()));
        }
        if (StringUtils.isNotEmpty(query.getObjectType())) {
            condition.addRestriction(new EqRestriction("objectType", query.getObjectType()));
        }
        if (StringUtils.isNotEmpty(query.getObjectKeyword())) {
            // The keyword is matched against either object id or object name, so a match on either
            // field includes the row.
            condition.addRestriction(new OrRestriction(Arrays.<Restriction>asList(
                    new LikeRestriction("objectId", query.getObjectKeyword()),
                    new LikeRestriction("objectName", query.getObjectKeyword())
            )));
        }
        if (CollectionUtils.isNotEmpty(query.getActionList())) {
            // Copying into a set drops duplicate actions before the IN restriction is built.
            Set<Object> actions = new HashSet<Object>();
            actions.addAll(query.getActionList());
            condition.addRestriction(new InRestriction("action", actions));
        }
        return condition;
    }

    private DoraAuditLogQueryDTO normalizeQuery(DoraAuditLogQueryDTO query, UserAuthority userAuthority) {
        // A fresh DTO is filled so that the caller's query object is not modified.
        DoraAuditLogQueryDTO normalizedQuery = new DoraAuditLogQueryDTO();
        fillTimeRange(normalizedQuery, query);
        normalizedQuery.setOperatorUserId(resolveQueryOperatorUserId(query, userAuthority));
        normalizedQuery.setModule(query.getModule());
        normalizedQuery.setObjectType(query.getObjectType());
        normalizedQuery.setObjectKeyword(query.getObjectKeyword());
        normalizedQuery.setActionList(query.getActionList());
        normalizedQuery.setPage(resolvePage(query.getPage()));
        normalizedQuery.setPageSize(resolvePageSize(query.getPageSize()));
        return normalizedQuery;
    }

    private void fillTimeRange(DoraAuditLogQueryDTO normalizedQuery, DoraAuditLogQueryDTO query) {
        // The seven-day default applies only when both bounds are missing; if just one is given,
        // the other stays null and that side is unbounded.
        if (query.getStartTime() == null && query.getEndTime() == null) {
            long now = System.currentTimeMillis();
            normalizedQuery.setStartTime(now - DEFAULT_QUERY_INTERVAL);
            normalizedQuery.setEndTime(now);
            return;
        }
        normalizedQuery.setStartTime(query.getStartTime());
        normalizedQuery.setEndTime(query.getEndTime());
    }

    private String resolveQueryOperatorUserId(DoraAuditLogQueryDTO query, UserAuthority userAuthority) {
        // Non-admins are restricted to their own user id and any operator id they ask for is
        // ignored; without a user id they see only entries logged as unknown. Admins pass the
        // requested filter through, which may be empty so they see all operators.
        if (!UserAuthorityUtil.isAdmin(userAuthority)) {
            return resolveUserId(userAuthority);
        }
        return query.getOperatorUserId();
    }

    private int resolvePage(int page) {
        // Zero or negative pages become page 1.
        return page <= 0 ? DEFAULT_PAGE : page;
    }

    private int resolvePageSize(int pageSize) {
        // Zero or negative sizes become 20, and larger sizes are capped, e.g. 250 becomes 100
        // while 50 stays 50.
        if (pageSize <= 0) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(pageSize, MAX_PAGE_SIZE);
    }
}
