/*
 * Builds monitor dashboard data from overview log records: a summary of distinct agents, distinct
 * users and query count, a per-day token trend, and an agent usage ranking by query count. The
 * overview and widget queries first fetch the logs inside a time window from the log repository.
 * They then drop any log not owned by the caller unless the authority is null or an admin, and
 * hand that one list to the builders. Overloads without an authority pass null, which turns the
 * user filter off. Agent options and per-agent usage counts skip the time-windowed list and ask
 * the repository directly.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.monitor.MonitorOverviewLogBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentDashboardQueryResponseDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentMonitorAgentOptionDTO;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

@AutoBind
public class MonitorDashboardService {
    /**
     * Day keys are ISO dates such as 2024-03-05; they sort as text in calendar order, so the
     * TreeMap in buildTokenTrend lists days chronologically.
     */
    private static final DateTimeFormatter DAY_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
    private final MonitorLogRepo logRepo = ConversationContext.getBean(MonitorLogRepo.class);
    private final AgentService agentService = ConversationContext.getBean(AgentService.class);

    /**
     * A null authority means no user filtering, so every log in the window is counted.
     */
    public AgentDashboardQueryResponseDTO queryOverview(Long startTime, Long endTime, int limit) {
        return queryOverview(startTime, endTime, limit, null);
    }

    /**
     * Logs are fetched once and the same list feeds all three builders, so summary, trend and
     * ranking always describe the same records.
     */
    public AgentDashboardQueryResponseDTO queryOverview(Long startTime, Long endTime, int limit, UserAuthority userAuthority) {
        List<MonitorOverviewLogBean> logs = queryMonitorLogs(startTime, endTime, userAuthority);

        AgentDashboardQueryResponseDTO response = new AgentDashboardQueryResponseDTO();
        response.setSummary(buildSummary(logs));
        response.setTokenTrend(buildTokenTrend(logs, startTime, endTime));
        response.setUsageRanking(buildUsageRanking(logs, limit));

        return response;
    }

    public AgentDashboardQueryResponseDTO querySummaryWidget(Long startTime, Long endTime) {
        return querySummaryWidget(startTime, endTime, null);
    }

    public AgentDashboardQueryResponseDTO querySummaryWidget(Long startTime, Long endTime, UserAuthority userAuthority) {
        AgentDashboardQueryResponseDTO response = new AgentDashboardQueryResponseDTO();
        response.setSummary(buildSummary(queryMonitorLogs(startTime, endTime, userAuthority)));
        return response;
    }

    public AgentDashboardQueryResponseDTO queryUsageRankingWidget(Long startTime, Long endTime, int limit) {
        return queryUsageRankingWidget(startTime, endTime, limit, null);
    }

    public AgentDashboardQueryResponseDTO queryUsageRankingWidget(Long startTime, Long endTime, int limit, UserAuthority userAuthority) {
        AgentDashboardQueryResponseDTO response = new AgentDashboardQueryResponseDTO();
        response.setUsageRanking(buildUsageRanking(queryMonitorLogs(startTime, endTime, userAuthority), limit));
        return response;
    }

    public List<AgentMonitorAgentOptionDTO> queryAgentOptions() {
        return queryAgentOptions(null);
    }

    /**
     * Visible ids are the agent ids grouped from monitor logs, limited to the caller unless admin
     * or null. Only published agents whose id is among them are returned, in the order
     * getPublishedAgents yields them.
     */
    public List<AgentMonitorAgentOptionDTO> queryAgentOptions(UserAuthority userAuthority) {
        Set<String> visibleAgentIds = new LinkedHashSet<>(queryVisibleAgentIds(userAuthority));
        return agentService.getPublishedAgents().stream()
                .filter(agent -> visibleAgentIds.contains(agent.getId()))
                .map(AgentMonitorAgentOptionDTO::fromBean)
                .collect(Collectors.toList());
    }

    /**
     * Counts are not limited by time. The result has one entry per distinct non-empty requested
     * id. Example: ["a", "a", ""] with an empty repository result gives {a=0}; null or empty input
     * gives an empty map.
     */
    public Map<String, Long> queryUsageCountsByAgentIds(List<String> agentIds) {
        if (agentIds == null || agentIds.isEmpty()) {
            return new HashMap<>();
        }
        Set<String> agentIdSet = agentIds.stream()
                .filter(agentId -> agentId != null && !agentId.isEmpty())
                .collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new));
        if (agentIdSet.isEmpty()) {
            return new HashMap<>();
        }
        // The repository result is copied into a new HashMap so the zero fill below can add keys.
        Map<String, Long> usageCountMap = new HashMap<>(logRepo.countByAgentIds(agentIdSet));
        // putIfAbsent keeps counts found by the repository and only adds 0 for ids with no logs.
        agentIdSet.forEach(agentId -> usageCountMap.putIfAbsent(agentId, 0L));
        return usageCountMap;
    }

    /**
     * A non-admin caller without a user id gets an empty list rather than an unrestricted query,
     * which would expose every agent.
     */
    private List<String> queryVisibleAgentIds(UserAuthority userAuthority) {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addGroupBy("agentId");
        if (userAuthority != null && !UserAuthorityUtil.isAdmin(userAuthority)) {
            String userId = userAuthority.getUserId();
            if (userId == null || userId.isEmpty()) {
                return new ArrayList<>();
            }
            condition.addRestriction(new EqRestriction("userId", userId));
        }
        return logRepo.queryAgentIds(condition);
    }

    /**
     * The time window is applied by the repository; the user filter is applied in memory
     * afterwards.
     */
    private List<MonitorOverviewLogBean> queryMonitorLogs(Long startTime, Long endTime, UserAuthority userAuthority) {
        return filterOverviewLogsByUser(
                logRepo.queryOverviewLogs(buildTimeCondition(startTime, endTime)),
                userAuthority);
    }

    /**
     * Agent count ignores null and empty agent ids, while user count treats a null user id as one
     * distinct value; query count is simply the number of logs.
     */
    private AgentDashboardQueryResponseDTO.SummaryDTO buildSummary(List<MonitorOverviewLogBean> logs) {
        int totalAgents = (int) logs.stream()
                .map(MonitorOverviewLogBean::getAgentId)
                .filter(agentId -> agentId != null && !agentId.isEmpty())
                .distinct()
                .count();
        long totalUsers = logs.stream().map(MonitorOverviewLogBean::getUserId).distinct().count();
        long totalQueries = logs.size();

        return new AgentDashboardQueryResponseDTO.SummaryDTO(totalAgents, totalQueries, totalUsers);
    }

    private AgentDashboardQueryResponseDTO.UsageRankingDTO buildUsageRanking(List<MonitorOverviewLogBean> logs, int limit) {
        List<AgentAgg> items = new ArrayList<>(aggregateByAgent(logs).values());
        // List.sort is stable, so agents with equal query counts keep the HashMap's iteration
        // order, which is not defined.
        items.sort(Comparator.comparingLong((AgentAgg r) -> r.queryCount).reversed());
        return new AgentDashboardQueryResponseDTO.UsageRankingDTO(buildUsageRankItems(items, limit));
    }

    /**
     * Totals include every non-null log, while a log with a missing or non-positive createdAt gets
     * no day row. A log whose day falls outside the prefilled range still adds its own key.
     */
    private AgentDashboardQueryResponseDTO.TokenTrendDTO buildTokenTrend(List<MonitorOverviewLogBean> logs, Long startTime, Long endTime) {
        Map<String, TokenAgg> dailyAggMap = new TreeMap<>();
        // Prefilling gives zero rows for days without logs. Example: a start on day 1 at 09:00 and
        // an end on day 3 at 08:00 create keys for days 1, 2 and 3.
        fillDateRange(dailyAggMap, startTime, endTime);
        TokenAgg totalAgg = new TokenAgg();
        for (MonitorOverviewLogBean log : logs) {
            if (log == null) {
                continue;
            }
            totalAgg.add(log);
            String date = formatDate(log.getCreatedAt());
            if (date == null) {
                continue;
            }
            dailyAggMap.computeIfAbsent(date, ignored -> new TokenAgg()).add(log);
        }

        List<AgentDashboardQueryResponseDTO.TokenTrendItemDTO> items = new ArrayList<>();
        for (Map.Entry<String, TokenAgg> entry : dailyAggMap.entrySet()) {
            TokenAgg agg = entry.getValue();
            items.add(new AgentDashboardQueryResponseDTO.TokenTrendItemDTO(
                    entry.getKey(),
                    agg.inputTokens,
                    agg.outputTokens,
                    agg.totalTokens
            ));
        }

        return new AgentDashboardQueryResponseDTO.TokenTrendDTO(totalAgg.inputTokens, totalAgg.outputTokens, totalAgg.totalTokens, items);
    }

    /**
     * With a missing bound or a start after the end, nothing is prefilled and the trend lists only
     * days that had logs. Both bounds use the server's default zone, so day edges follow it.
     */
    private void fillDateRange(Map<String, TokenAgg> dailyAggMap, Long startTime, Long endTime) {
        if (startTime == null || endTime == null || startTime > endTime) {
            return;
        }

        LocalDate currentDate = toLocalDate(startTime);
        LocalDate endDate = toLocalDate(endTime);
        while (!currentDate.isAfter(endDate)) {
            dailyAggMap.put(currentDate.format(DAY_FORMATTER), new TokenAgg());
            currentDate = currentDate.plusDays(1);
        }
    }

    private List<MonitorOverviewLogBean> filterOverviewLogsByUser(List<MonitorOverviewLogBean> logs, UserAuthority userAuthority) {
        // Admin or null authority returns the list unchanged; a null list becomes an empty one so
        // the builders can iterate it.
        if (logs == null || logs.isEmpty() || userAuthority == null || UserAuthorityUtil.isAdmin(userAuthority)) {
            return logs == null ? new ArrayList<>() : logs;
        }
        List<MonitorOverviewLogBean> filteredLogs = new ArrayList<>();
        for (MonitorOverviewLogBean log : logs) {
            // For a non-admin caller with no user id this condition drops every log.
            if (log == null || userAuthority.getUserId() == null || !userAuthority.getUserId().equals(log.getUserId())) {
                continue;
            }
            filteredLogs.add(log);
        }
        return filteredLogs;
    }

    /**
     * Both bounds are inclusive; a null, zero or negative bound is left out, so that side of the
     * window stays open.
     */
    private QueryCondition buildTimeCondition(Long startTime, Long endTime) {
        QueryConditionImpl condition = new QueryConditionImpl();
        if (startTime != null && startTime > 0L) {
            condition.addRestriction(new GteRestriction("createdAt", startTime));
        }
        if (endTime != null && endTime > 0L) {
            condition.addRestriction(new LteRestriction("createdAt", endTime));
        }
        return condition;
    }

    /**
     * An agent's name comes from the first log seen for it; later logs with another name do not
     * change it. Logs with a null agent id are left out, but empty ids are kept, unlike in
     * buildSummary.
     */
    private Map<String, AgentAgg> aggregateByAgent(List<MonitorOverviewLogBean> logs) {
        Map<String, AgentAgg> map = new HashMap<>();
        for (MonitorOverviewLogBean log : logs) {
            if (log == null) {
                continue;
            }
            String agentId = log.getAgentId();
            if (agentId == null) {
                continue;
            }
            AgentAgg agg = map.computeIfAbsent(agentId, id -> {
                AgentAgg a = new AgentAgg();
                a.agentId = id;
                a.agentName = log.getAgentName();
                return a;
            });
            agg.queryCount += 1;
            agg.inputTokens += safeLong(log.getInputTokens());
            agg.outputTokens += safeLong(log.getOutputTokens());
            // Per log, a stored total wins; otherwise input plus output is used.
            agg.totalTokens += resolveTotalTokens(log);
        }
        return map;
    }

    private List<AgentDashboardQueryResponseDTO.UsageRankItemDTO> buildUsageRankItems(List<AgentAgg> items, int limit) {
        // A limit below 1 still yields one item when agents exist, and a limit above the agent
        // count is capped. Example: limit 0 with 5 agents gives 1 item; limit 10 with 3 agents
        // gives 3.
        int actualLimit = Math.min(items.size(), Math.max(1, limit));
        List<AgentDashboardQueryResponseDTO.UsageRankItemDTO> result = new ArrayList<>();
        for (int i = 0; i < actualLimit; i++) {
            AgentAgg agg = items.get(i);
            result.add(new AgentDashboardQueryResponseDTO.UsageRankItemDTO(
                    i + 1,
                    agg.agentId,
                    UnicodeUtil.decodeFourByteChars(agg.agentName),
                    agg.queryCount,
                    agg.inputTokens,
                    agg.outputTokens,
                    agg.totalTokens));
        }
        return result;
    }

    /**
     * Null or non-positive timestamps give null, which tells buildTokenTrend to skip the day
     * bucket.
     */
    private String formatDate(Long timestamp) {
        if (timestamp == null || timestamp <= 0L) {
            return null;
        }
        return toLocalDate(timestamp).format(DAY_FORMATTER);
    }

    /**
     * Treats the value as epoch milliseconds and takes the calendar day in the JVM default zone.
     */
    private LocalDate toLocalDate(Long timestamp) {
        return Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Example: total null, input 30, output null gives 30. A stored total of 0 is returned as 0
     * even when input or output are non-zero.
     */
    private static long resolveTotalTokens(MonitorOverviewLogBean log) {
        if (log == null) return 0L;
        if (log.getTotalTokens() != null) return log.getTotalTokens();
        return safeLong(log.getInputTokens()) + safeLong(log.getOutputTokens());
    }

    private static long safeLong(Long value) {
        return value == null ? 0L : value;
    }

    /**
     * Mutable running totals for one agent, filled by aggregateByAgent and then sorted by
     * queryCount.
     */
    private static class AgentAgg {
        String agentId;
        String agentName;
        long queryCount = 0;
        long inputTokens = 0;
        long outputTokens = 0;
        long totalTokens = 0;
    }

    private static class TokenAgg {
        long inputTokens = 0;
        long outputTokens = 0;
        long totalTokens = 0;

        /**
         * Expects a non-null log; buildTokenTrend skips nulls before calling it.
         */
        void add(MonitorOverviewLogBean log) {
            inputTokens += safeLong(log.getInputTokens());
            outputTokens += safeLong(log.getOutputTokens());
            totalTokens += resolveTotalTokens(log);
        }
    }
}
