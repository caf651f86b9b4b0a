/*
 * Wraps business operations so that qualifying AuditCommand objects become audit log rows, and
 * serves paged audit log queries. The record methods run the supplied operation first, then turn
 * the commands into entities and hand them to the repository in one batch. A save failure is only
 * logged, so auditing never changes the operation's result or exception. A query is first
 * normalised into a fresh DTO covering the time window, the operator restriction and paging, and
 * the same filter is then built twice, once to count rows and once to fetch the page.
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

/**
 * 审计日志默认实现，统一处理成功和失败的审计写入。
 */
@AutoBind
public class FineDoraAuditLogService implements DoraAuditLogService {

    /**
     * Seven days in milliseconds (7 × 24 × 60 × 60 × 1000 = 604,800,000), the window used when a
     * query gives neither a start nor an end time.
     */
    private static final long DEFAULT_QUERY_INTERVAL = 7 * 24 * 60 * 60 * 1000L;
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGE_SIZE = 20;
    /**
     * Upper bound on page size; larger requests are cut down to this, not rejected.
     */
    private static final int MAX_PAGE_SIZE = 100;
    /**
     * Stored as the operator id and name when the operator or its id is missing, and also used as
     * the filter id for non-admin callers without a user id.
     */
    private static final String UNKNOWN_USER = "unknown";

    /**
     * Looked up once when the service is constructed, so the repository bean must already be
     * registered in ConversationContext at that point.
     */
    private final DoraAuditLogRepo auditLogRepo = ConversationContext.getBean(DoraAuditLogRepo.class);

    /**
     * 同步包裹单条业务操作，并把 {@link AuditCommand} 持久化到审计日志。
     */
    @Override
    public <T> T record(AuditCommand command, Supplier<T> operation) {
        // A single command is wrapped in a list and handled exactly like a batch, so it is saved
        // only if its modified flag ends up TRUE.
        List<AuditCommand> recordedCommands = new ArrayList<AuditCommand>();
        recordedCommands.add(command);
        return recordBatch(recordedCommands, operation);
    }

    /**
     * 同步尝试执行单条业务操作，成功时按当前标签值落 SUCCESS，失败时落 FAILURE。
     */
    @Override
    public <T> T recordAttempt(AuditCommand command, Supplier<T> operation) {
        // Unlike record, this writes an entry on both paths: the result is marked before saving,
        // and the original exception is rethrown after the failure entry is saved.
        try {
            T result = operation.get();
            // markSuccess fills result and modified only when they are null, so a caller that
            // preset modified to false during the operation suppresses the entry, and a preset
            // result is kept.
            markSuccess(command);
            saveModifiedCommands(Collections.singletonList(command));
            return result;
        } catch (RuntimeException e) {
            // Failure overwrites both fields unconditionally, so a command marked unmodified or
            // given another result during the operation is still saved as FAILURE.
            markFailure(command);
            saveModifiedCommands(Collections.singletonList(command));
            throw e;
        }
    }

    @Override
    /**
     * 同步批量审计当前标为已变更的命令，命令可在 {@code operation.get()} 内被调用方逐步标注。
     */
    public <T> T recordBatch(List<AuditCommand> commands, Supplier<T> operation) {
        // The operation runs first, and its exception, if any, propagates before anything is
        // saved, so a failed batch leaves no audit rows. Commands are read only after it returns,
        // which lets the caller fill them in during the operation.
        T result = operation.get();
        // The snapshot is a shallow copy of the list taken after the operation; the command
        // objects themselves are shared with the caller.
        saveModifiedCommands(snapshotCommands(commands));
        return result;
    }

    /**
     * 根据操作者权限和查询参数读取审计日志分页结果。
     */
    @Override
    public DoraAuditLogPageDTO query(DoraAuditLogQueryDTO query, UserAuthority userAuthority) {
        // A null query is treated as an empty one, which normalizeQuery turns into the last seven
        // days, page 1 and size 20.
        DoraAuditLogQueryDTO safeQuery = query == null ? new DoraAuditLogQueryDTO() : query;
        DoraAuditLogQueryDTO normalizedQuery = normalizeQuery(safeQuery, userAuthority);
        PageResult<DoraAuditLogEntity> pageResult = queryAuditLogs(normalizedQuery);
        // A null page result or an empty item list yields an empty list rather than null.
        List<DoraAuditLogDTO> items = pageResult == null || CollectionUtils.isEmpty(pageResult.getItems())
                ? Collections.<DoraAuditLogDTO>emptyList()
                : pageResult.getItems().stream()
                .map(DoraAuditLogDTO::fromEntity)
                .collect(Collectors.toList());
        long total = pageResult == null ? 0L : pageResult.getTotal();
        // The page and size echoed back are the normalised values, not the raw request; for
        // example, a request for size 500 reports 100.
        return new DoraAuditLogPageDTO(normalizedQuery.getPage(), normalizedQuery.getPageSize(), total, items);
    }

    /**
     * Repository errors are logged and swallowed, so a failed audit write never reaches callers of
     * record, recordAttempt or recordBatch. Nothing is saved if no command qualifies.
     */
    private void saveModifiedCommands(List<AuditCommand> commands) {
        List<DoraAuditLogEntity> entities = toAuditLogEntities(commands);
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
        // One timestamp is taken for the whole batch, so all entries saved together share the same
        // createdAt.
        long now = System.currentTimeMillis();
        for (AuditCommand command : commands) {
            // Commands that fail validation are skipped silently instead of failing the batch.
            if (!isValidModifiedCommand(command)) {
                continue;
            }
            DoraAuditLogEntity entity = new DoraAuditLogEntity();
            // Each entry gets a fresh random UUID as its id, independent of the command.
            entity.setId(UUID.randomUUID().toString());
            entity.setOperatorUserId(resolveUserId(command.getOperator()));
            entity.setOperatorUserName(resolveUserName(command.getOperator()));
            entity.setOperatorIp(command.getOperatorIp());
            // Module, object type, action and result are trimmed, so values that differ only by
            // surrounding spaces are stored alike; null stays null.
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
     * Modified must be exactly Boolean.TRUE, and a null flag counts as unmodified. At least one of
     * object id or object name is required, so every saved entry has something for the keyword
     * filter to match.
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
        command.setResult("FAILURE");
        command.setModified(true);
    }

    private String resolveResult(AuditCommand command) {
        // An empty result falls back to SUCCESS, so commands from recordBatch that never set a
        // result are stored as successes.
        return StringUtils.isEmpty(command.getResult()) ? "SUCCESS" : normalizeCode(command.getResult());
    }

    private String resolveUserId(UserAuthority userAuthority) {
        if (userAuthority == null || StringUtils.isEmpty(userAuthority.getUserId())) {
            return UNKNOWN_USER;
        }
        return userAuthority.getUserId();
    }

    /**
     * Falls back from the user name to the user id and then to unknown; for example, an authority
     * with id u1 and no name is stored with the name u1.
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
        return value == null ? null : value.trim();
    }

    private PageResult<DoraAuditLogEntity> queryAuditLogs(DoraAuditLogQueryDTO query) {
        try {
            // The count uses its own condition without sort, skip or limit, so the total covers
            // every matching row and not just the page.
            QueryConditionImpl countCondition = buildCondition(query);
            long total = auditLogRepo.count(countCondition);

            QueryConditionImpl pageCondition = buildCondition(query);
            pageCondition.addSort("createdAt", true);
            // The offset is computed as a long so it cannot overflow an int; page 3 with size 20
            // skips 40 rows.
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
        // Both time bounds are inclusive, and a missing bound leaves that side open.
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
        // The keyword matches if it is like either the object id or the object name.
        if (StringUtils.isNotEmpty(query.getObjectKeyword())) {
            condition.addRestriction(new OrRestriction(Arrays.<Restriction>asList(
                    new LikeRestriction("objectId", query.getObjectKeyword()),
                    new LikeRestriction("objectName", query.getObjectKeyword()))));
        }
        if (CollectionUtils.isNotEmpty(query.getActionList())) {
            // Actions are copied into a set, so duplicates in the request collapse into one value.
            Set<Object> actions = new HashSet<Object>();
            actions.addAll(query.getActionList());
            condition.addRestriction(new InRestriction("action", actions));
        }
        return condition;
    }

    private DoraAuditLogQueryDTO normalizeQuery(DoraAuditLogQueryDTO query, UserAuthority userAuthority) {
        // A new DTO is built so the caller's query object is never modified.
        DoraAuditLogQueryDTO normalizedQuery = new DoraAuditLogQueryDTO();
        fillTimeRange(normalizedQuery, query);
        // Non-admins are always limited to their own user id, whatever operatorUserId they passed.
        // Admins get the requested value, and an empty one adds no operator filter.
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
        // The seven-day default applies only when both bounds are absent. If just one is given,
        // the other stays null and the range is open-ended.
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
        // Zero or negative sizes become 20, and a size of 250 becomes 100.
        if (pageSize <= 0) {
            return DEFAULT_PAGE_SIZE;
        }
        return Math.min(pageSize, MAX_PAGE_SIZE);
    }
}
