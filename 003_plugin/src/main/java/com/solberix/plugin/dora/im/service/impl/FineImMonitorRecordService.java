/*
 * Stores one monitoring record per query arriving from an external IM channel by upserting a
 * monitor log entry keyed by queryId and replacing that query's SQL log rows. saveRecord validates
 * the request, then looks up an existing entry by queryId or starts a new one with a random UUID
 * id. It copies trimmed and encoded fields onto the entry, saves or updates it, and then rewrites
 * the SQL logs. The stored user name comes from the user match service, and an unmatched IM user
 * aborts the call with ImValidationException before any repository write. Missing latency and
 * total-token figures are derived from the timestamps and the token counts.
 */
package com.solberix.plugin.dora.im.service.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.HistoryObjectMapper;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.dora.agent.bean.log.QuerySqlLogBean;
import com.solberix.plugin.dora.agent.core.monitor.MonitorStatus;
import com.solberix.plugin.dora.agent.repository.QuerySqlLogRepo;
import com.solberix.plugin.dora.im.exception.ImValidationException;
import com.solberix.plugin.dora.im.service.ImMonitorRecordService;
import com.solberix.plugin.dora.im.service.ImUserMatchService;
import com.solberix.plugin.dora.im.service.dto.ImMonitorRecordDTO;
import com.solberix.plugin.dora.im.service.dto.ImMonitorRecordResultDTO;
import com.solberix.plugin.dora.im.service.dto.ImUserMatchResultDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 外部IM监管记录服务实现。
 */
@AutoBind
public class FineImMonitorRecordService implements ImMonitorRecordService {

    private final MonitorLogRepo monitorLogRepo;
    private final QuerySqlLogRepo querySqlLogRepo;
    private final ImUserMatchService userMatchService;

    /**
     * Takes all three collaborators from ConversationContext; the two-argument constructor below
     * takes only the match service from there.
     */
    public FineImMonitorRecordService() {
        this(ConversationContext.getBean(MonitorLogRepo.class),
                ConversationContext.getBean(QuerySqlLogRepo.class),
                ConversationContext.getBean(ImUserMatchService.class));
    }

    public FineImMonitorRecordService(MonitorLogRepo monitorLogRepo,
                                      QuerySqlLogRepo querySqlLogRepo) {
        this(monitorLogRepo, querySqlLogRepo, ConversationContext.getBean(ImUserMatchService.class));
    }

    public FineImMonitorRecordService(MonitorLogRepo monitorLogRepo,
                                      QuerySqlLogRepo querySqlLogRepo,
                                      ImUserMatchService userMatchService) {
        this.monitorLogRepo = monitorLogRepo;
        this.querySqlLogRepo = querySqlLogRepo;
        this.userMatchService = userMatchService;
    }

    @Override
    public ImMonitorRecordResultDTO saveRecord(ImMonitorRecordDTO request) {
        // Runs first so the lookup and every later step can rely on non-blank ids, a known status
        // and a positive createdAt.
        validate(request);
        MonitorLogEntity entity = monitorLogRepo.findByQueryId(request.getQueryId());
        // This flag picks save or update below and is also returned so the caller knows whether a
        // new entry was made.
        boolean created = entity == null;
        if (created) {
            entity = new MonitorLogEntity();
            entity.setId(UUID.randomUUID().toString());
        }

        // The user match runs inside applyRequest, so an unmatched user throws here before either
        // repository call.
        applyRequest(entity, request);
        if (created) {
            monitorLogRepo.save(entity);
        } else {
            monitorLogRepo.update(entity);
        }
        // Runs on updates too, so a resubmitted query keeps only the SQL statements of its latest
        // request.
        rewriteSqlLogs(request);

        return ImMonitorRecordResultDTO.builder()
                .queryId(request.getQueryId())
                .monitorLogId(entity.getId())
                .created(created)
                .build();
    }

    /**
     * Throws ImValidationException on the first failing rule; later rules are not checked.
     */
    private void validate(ImMonitorRecordDTO request) {
        if (request == null) {
            throw new ImValidationException("监管记录不能为空");
        }
        requireText(request.getChannelType(), "channelType can not be blank");
        requireText(request.getQueryId(), "queryId can not be blank");
        requireText(request.getSessionId(), "sessionId can not be blank");
        requireText(request.getAgentId(), "agentId can not be blank");
        requireText(request.getUserId(), "userId can not be blank");
        requireText(request.getQuery(), "query can not be blank");
        // The same parse is repeated in applyRequest, so the stored status is always the enum
        // constant name.
        if (MonitorStatus.fromString(request.getStatus()) == MonitorStatus.UNKNOWN) {
            throw new ImValidationException("status 不合法");
        }
        // A positive createdAt matters because resolveLatencyMs subtracts it from completedAt.
        if (request.getCreatedAt() == null || request.getCreatedAt() <= 0L) {
            throw new ImValidationException("createdAt 不能为空");
        }
    }

    /**
     * Free-text fields (agent name, query, error message, final answer) go through encode, while
     * identifiers are only trimmed. The stored userName is not the request's userName but the name
     * built from the match result.
     */
    private void applyRequest(MonitorLogEntity entity, ImMonitorRecordDTO request) {
        ImUserMatchResultDTO userMatchResult = resolveDoraUser(request);
        entity.setQueryId(trim(request.getQueryId()));
        entity.setSessionId(trim(request.getSessionId()));
        entity.setAgentId(trim(request.getAgentId()));
        entity.setAgentName(encode(request.getAgentName()));
        entity.setUserId(trim(request.getUserId()));
        entity.setUserName(buildChannelUserName(userMatchResult));
        entity.setQuery(encode(request.getQuery()));
        entity.setStatus(MonitorStatus.fromString(request.getStatus()).name());
        entity.setLatencyMs(resolveLatencyMs(request));
        entity.setErrorMessage(encode(request.getErrorMessage()));
        entity.setCreatedAt(request.getCreatedAt());
        entity.setCompletedAt(request.getCompletedAt());
        entity.setRunId(trim(request.getRunId()));
        entity.setThreadId(trim(request.getThreadId()));
        entity.setFinalAnswer(encode(request.getFinalAnswer()));
        entity.setInputTokens(request.getInputTokens());
        entity.setOutputTokens(request.getOutputTokens());
        entity.setTotalTokens(resolveTotalTokens(request));
        // Both lists are stored with blank entries dropped and the remaining entries trimmed, as
        // done by normalizeList.
        entity.setDetectedToolsJson(HistoryObjectMapper.writeList(normalizeList(request.getDetectedTools()), String.class));
        entity.setDetectedSqlJson(HistoryObjectMapper.writeList(normalizeList(request.getDetectedSqlList()), String.class));
    }

    /**
     * Fails in three cases: a null result, a result not flagged as matched, or a blank Dora user
     * name. All three raise the same validation error.
     */
    private ImUserMatchResultDTO resolveDoraUser(ImMonitorRecordDTO request) {
        try {
            ImUserMatchResultDTO matchResult = userMatchService.matchExternalUser(
                    trim(request.getChannelType()), resolveExternalIdentity(request));
            if (matchResult == null || !matchResult.isMatched() || isBlank(matchResult.getDoraUserName())) {
                throw new ImValidationException("IM 用户未匹配 Dora 用户");
            }
            return matchResult;
        } catch (IllegalArgumentException e) {
            throw new ImValidationException(e.getMessage());
        }
    }

    /**
     * Prefers the request's userName and falls back to userId, which validate has already
     * required. For example, userName "  " with userId "u1" yields "u1".
     */
    private String resolveExternalIdentity(ImMonitorRecordDTO request) {
        if (!isBlank(request.getUserName())) {
            return trim(request.getUserName());
        }
        return trim(request.getUserId());
    }

    /**
     * Joins the matched Dora user name and the channel type with a hyphen. For example, "alice"
     * and channel "X" give "alice-X".
     */
    private String buildChannelUserName(ImUserMatchResultDTO userMatchResult) {
        return trim(userMatchResult.getDoraUserName()) + "-" + trim(userMatchResult.getChannelType());
    }

    private void rewriteSqlLogs(ImMonitorRecordDTO request) {
        // Deletion happens before the empty check, so a request with no SQL list clears the
        // existing rows.
        querySqlLogRepo.deleteByQueryId(trim(request.getQueryId()));
        List<String> sqlList = normalizeList(request.getDetectedSqlList());
        if (sqlList.isEmpty()) {
            return;
        }

        List<QuerySqlLogBean> sqlLogBeans = new ArrayList<>();
        // Every row shares one timestamp: completedAt, or the current time when completedAt is
        // absent.
        Long createdAt = request.getCompletedAt() == null ? System.currentTimeMillis() : request.getCompletedAt();
        for (String sql : sqlList) {
            QuerySqlLogBean bean = new QuerySqlLogBean();
            bean.setQueryId(trim(request.getQueryId()));
            bean.setSqlContent(sql);
            bean.setCreatedAt(createdAt);
            sqlLogBeans.add(bean);
        }
        querySqlLogRepo.batchSave(sqlLogBeans);
    }

    /**
     * An explicit latency wins. Otherwise latency is completedAt minus createdAt, for example 1500
     * - 1000 = 500. It stays null while the query has no completedAt.
     */
    private Long resolveLatencyMs(ImMonitorRecordDTO request) {
        if (request.getLatencyMs() != null) {
            return request.getLatencyMs();
        }
        if (request.getCompletedAt() == null) {
            return null;
        }
        return request.getCompletedAt() - request.getCreatedAt();
    }

    /**
     * An explicit total wins. Otherwise the present counts are summed and a missing one counts as
     * zero: input 120 with output null gives 120. When both counts are null, the result is null.
     */
    private Long resolveTotalTokens(ImMonitorRecordDTO request) {
        if (request.getTotalTokens() != null) {
            return request.getTotalTokens();
        }
        Long inputTokens = request.getInputTokens();
        Long outputTokens = request.getOutputTokens();
        if (inputTokens == null && outputTokens == null) {
            return null;
        }
        long totalTokens = 0L;
        if (inputTokens != null) {
            totalTokens += inputTokens;
        }
        if (outputTokens != null) {
            totalTokens += outputTokens;
        }
        return totalTokens;
    }

    /**
     * Never returns null. Null and blank entries are dropped and the rest are trimmed, with order
     * and duplicates kept.
     */
    private List<String> normalizeList(List<String> values) {
        List<String> normalized = new ArrayList<>();
        if (values == null) {
            return normalized;
        }
        for (String value : values) {
            if (!isBlank(value)) {
                normalized.add(value.trim());
            }
        }
        return normalized;
    }

    private String encode(String value) {
        return UnicodeUtil.encodeFourByteChars(trim(value));
    }

    /**
     * Only the blank check is used by validate; the trimmed return value is not stored there.
     */
    private String requireText(String value, String message) {
        if (isBlank(value)) {
            throw new ImValidationException(message);
        }
        return value.trim();
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
