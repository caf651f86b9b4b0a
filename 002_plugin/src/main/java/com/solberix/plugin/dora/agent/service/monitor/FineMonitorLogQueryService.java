/*
 * Answers the monitor pages' reads of agent interaction logs and one write, the like type. The
 * list and locate calls both build one filter through condition() and fetch a page with
 * queryPage(), which turns each row into an item through BridgeMonitorDetailAssembler without a
 * checkpoint. The detail and run-event lookups start from the log row found by queryId, then ask
 * the agent core bridge for the thread history or for the run's events. SQL history comes from a
 * separate QuerySqlLogRepo.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.log.QuerySqlLogBean;
import com.solberix.plugin.dora.agent.core.monitor.LikeType;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.QuerySqlLogRepo;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.bridge.AgentCoreBridgeConnector;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeRunEventsResult;
import com.solberix.plugin.dora.agent.service.bridge.bean.AgentCoreBridgeThreadHistory;
import com.solberix.plugin.dora.agent.service.dto.AgentDisplayInfoDTO;
import com.solberix.plugin.dora.agent.service.dto.QueryItemDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentInteractionDetailDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentRunEventsDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.QuerySqlItemDTO;
import com.solberix.plugin.dora.agent.service.session.DoraSessionService;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the agent interaction logs (MonitorLogRepo), newest first; the turn of a query comes from
 * the agent core thread's checkpoint, its steps from the run's events.
 */
@AutoBind
public class FineMonitorLogQueryService implements MonitorLogQueryService {

    /**
     * These beans are fetched from ConversationContext once, when the service is constructed, not
     * on each call.
     */
    private final MonitorLogRepo logRepo = ConversationContext.getBean(MonitorLogRepo.class);
    private final QuerySqlLogRepo querySqlLogRepo = ConversationContext.getBean(QuerySqlLogRepo.class);
    private final AgentCoreBridgeConnector bridgeConnector = ConversationContext.getBean(AgentCoreBridgeConnector.class);
    /**
     * The assembler is created here rather than looked up; it turns a log row, plus an optional
     * checkpoint, into the item DTO.
     */
    private final BridgeMonitorDetailAssembler detailAssembler = new BridgeMonitorDetailAssembler();

    @Override
    public PageResult<QueryItemDTO> queryLogs(LogQueryParam param, UserAuthority userAuthority) {
        // A null param falls back to the LogQueryParam defaults of page 1 and size 20. Values
        // below 1 are raised to 1, so page 0 with size -5 becomes page 1 with size 1.
        LogQueryParam query = param == null ? new LogQueryParam() : param;
        int page = Math.max(query.getPage(), 1);
        int pageSize = Math.max(query.getPageSize(), 1);
        return queryPage(query.getStartTime(), query.getEndTime(), query.getAgentId(), query.getStatusList(), page, pageSize);
    }

    @Override
    public PageResult<QueryItemDTO> locateByQueryId(LogLocateParam param, UserAuthority userAuthority) {
        // param must not be null, because its fields are read directly; a pageSize below 1 is
        // raised to 1.
        int pageSize = Math.max(param.getPageSize(), 1);
        MonitorLogEntity target = logRepo.findByQueryId(param.getQueryId());
        if (target == null) {
            // A missing queryId throws instead of returning an empty page.
            throw new IllegalArgumentException("Monitor log not found, queryId=" + param.getQueryId());
        }
        // Logs before the target in the list's order (newest first) are the newer ones.
        QueryCondition newer = condition(param.getStartTime(), param.getEndTime(), param.getAgentId(), param.getStatusList());
        if (target.getCreatedAt() != null) {
            // The +1 makes the bound exclusive, so only logs strictly newer than the target and
            // matching the same filter are counted; rows with the target's exact timestamp are
            // left out.
            newer.addRestriction(new GteRestriction("createdAt", target.getCreatedAt() + 1));
        }
        // The number of newer logs gives the target's zero-based position, and a target without
        // createdAt is placed at 0. Example: 45 newer logs with pageSize 20 give 45 / 20 = 2, so
        // page 3, which covers positions 40 to 59.
        long position = target.getCreatedAt() == null ? 0 : logRepo.count(newer);
        int page = (int) (position / pageSize) + 1;
        // The page is read with the original filter, so its total is the size of the whole
        // filtered list.
        return queryPage(param.getStartTime(), param.getEndTime(), param.getAgentId(), param.getStatusList(), page, pageSize);
    }

    @Override
    public void updateLikeType(String queryId, LikeType likeType) {
        // Every row with this queryId gets the same like type, and each row is saved with its own
        // update call.
        List<MonitorLogEntity> logs = logRepo.findAllByQueryId(queryId);
        // A null or empty result throws. likeType must also be non-null, because its name() is
        // stored.
        if (logs == null || logs.isEmpty()) {
            throw new IllegalArgumentException("Monitor log not found, queryId=" + queryId);
        }
        for (MonitorLogEntity log : logs) {
            log.setLikeType(likeType.name());
            logRepo.update(log);
        }
    }

    @Override
    public AgentInteractionDetailDTO queryLogConversationDetail(String sessionId, String queryId, UserAuthority userAuthority) {
        MonitorLogEntity log = logRepo.findByQueryId(queryId);
        // An explicit sessionId wins over the log's own session id. With neither, the history
        // lookup is skipped and sessionExist ends up false.
        String threadId = StringUtils.isNotEmpty(sessionId) ? sessionId : log == null ? null : log.getSessionId();
        AgentCoreBridgeThreadHistory history = null;
        if (StringUtils.isNotEmpty(threadId)) {
            try {
                history = bridgeConnector.getThreadHistory(threadId);
            } catch (Exception e) {
                // A bridge failure is logged and swallowed, so the detail is built without a
                // checkpoint instead of failing the request.
                FineLoggerFactory.getLogger().error("Load thread history of monitor log failed, sessionId={}", threadId, e);
            }
        }
        AgentInteractionDetailDTO detail = new AgentInteractionDetailDTO();
        // Unlike the list rows, the detail passes the thread's checkpoint. log may be null here,
        // and then the assembler gets no log and no query text.
        detail.setQueryInfo(detailAssembler.buildQueryDetail(queryId, history == null ? null : history.getCheckpoint(),
                log, log == null ? null : log.getQuery()));
        // Agent info is set only when the log names an agent; an unknown agent id leaves it null.
        if (log != null && StringUtils.isNotEmpty(log.getAgentId())) {
            AgentBean agent = ConversationContext.getBean(AgentService.class).getAgentById(log.getAgentId());
            detail.setAgentInfo(agent == null ? null : AgentDisplayInfoDTO.fromBean(agent));
        }
        detail.setSessionExist(StringUtils.isNotEmpty(threadId)
                && ConversationContext.getBean(DoraSessionService.class).getSession(threadId) != null);
        return detail;
    }

    @Override
    public AgentRunEventsDTO queryRunEvents(String queryId, UserAuthority userAuthority) {
        MonitorLogEntity log = logRepo.findByQueryId(queryId);
        if (log == null) {
            throw new IllegalArgumentException("Monitor log not found, queryId=" + queryId);
        }
        AgentRunEventsDTO dto = new AgentRunEventsDTO();
        dto.setQueryId(queryId);
        dto.setThreadId(log.getThreadId());
        dto.setRunId(log.getRunId());
        // Events are requested only when the log has both a thread id and a run id; a null result
        // or a null event list leaves events unset. An exception from listRunEvents is not caught
        // here and reaches the caller.
        if (StringUtils.isNotEmpty(log.getThreadId()) && StringUtils.isNotEmpty(log.getRunId())) {
            AgentCoreBridgeRunEventsResult result = bridgeConnector.listRunEvents(log.getThreadId(), log.getRunId());
            if (result != null && result.getEvents() != null) {
                dto.setEvents(result.getEvents());
            }
        }
        return dto;
    }

    @Override
    public List<QuerySqlItemDTO> queryQuerySqlList(String queryId, UserAuthority userAuthority) {
        List<QuerySqlLogBean> logs = querySqlLogRepo.findByQueryId(queryId);
        // A null repository result yields an immutable empty list. Items keep the repository's
        // order and carry only the creation time and the SQL text.
        if (logs == null) {
            return Collections.emptyList();
        }
        List<QuerySqlItemDTO> items = new ArrayList<>();
        for (QuerySqlLogBean log : logs) {
            QuerySqlItemDTO item = new QuerySqlItemDTO();
            item.setCreateAt(log.getCreatedAt());
            item.setSql(log.getSqlContent());
            items.add(item);
        }
        return items;
    }

    private PageResult<QueryItemDTO> queryPage(Long startTime, Long endTime, String agentId, List<String> statusList, int page, int pageSize) {
        // The count uses its own condition, without sort or paging, so total is the full filtered
        // size rather than the size of this page.
        long total = logRepo.count(condition(startTime, endTime, agentId, statusList));
        QueryCondition condition = condition(startTime, endTime, agentId, statusList)
                .addSort("createdAt", true)
                .skip((long) (page - 1) * pageSize)
                .count(pageSize);
        List<QueryItemDTO> items = new ArrayList<>();
        for (MonitorLogEntity log : logRepo.query(condition)) {
            QueryItemDTO item = detailAssembler.buildQueryDetail(log.getQueryId(), null, log, log.getQuery());
            // Each list row's type is the log status.
            item.setType(log.getStatus());
            items.add(item);
        }
        return new PageResult<>(items, total);
    }

    /**
     * Each filter is optional: null times, an empty agentId and a null or empty status list add
     * nothing, so an empty condition matches every log. Both time bounds are inclusive.
     */
    private QueryCondition condition(Long startTime, Long endTime, String agentId, List<String> statusList) {
        QueryCondition condition = new QueryConditionImpl();
        if (startTime != null) {
            condition.addRestriction(new GteRestriction("createdAt", startTime));
        }
        if (endTime != null) {
            condition.addRestriction(new LteRestriction("createdAt", endTime));
        }
        if (StringUtils.isNotEmpty(agentId)) {
            condition.addRestriction(new EqRestriction("agentId", agentId));
        }
        if (statusList != null && !statusList.isEmpty()) {
            condition.addRestriction(new InRestriction("status", statusList));
        }
        return condition;
    }
}
