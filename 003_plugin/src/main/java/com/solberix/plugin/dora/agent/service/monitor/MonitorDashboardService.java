/*
 * Turns monitor log rows into dashboard data: a summary of distinct agents, distinct users and row
 * count, and a ranking of agents by row count with summed tokens. Summary and ranking each run
 * their own repository query, limited to an optional createdAt window. For a non-admin authority,
 * the rows are then narrowed to that user's rows. The overloads without an authority pass null,
 * which skips this narrowing. The service also lists published agents that occur in the logs and
 * returns per-agent usage counts from the repository.
 */
package com.solberix.plugin.dora.agent.service.monitor;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.monitor.MonitorLogEntity;
import com.solberix.plugin.conversation.repository.monitor.MonitorLogRepo;
import com.solberix.plugin.conversation.util.UnicodeUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.service.agents.AgentService;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentDashboardQueryResponseDTO;
import com.solberix.plugin.dora.agent.service.dto.monitor.AgentMonitorAgentOptionDTO;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Monitor dashboard aggregation service.
 */
@AutoBind
public class MonitorDashboardService {
    private final MonitorLogRepo logRepo;
    private final AgentService agentService;

    /**
     * Both dependencies are fetched from ConversationContext once, when the service is
     * constructed.
     */
    public MonitorDashboardService() {
        this.logRepo = ConversationContext.getBean(MonitorLogRepo.class);
        this.agentService = ConversationContext.getBean(AgentService.class);
    }

    public AgentDashboardQueryResponseDTO queryOverview(Long startTime, Long endTime, int usageTopN) {
        return queryOverview(startTime, endTime, usageTopN, null);
    }

    /**
     * Summary and ranking each issue a separate repository query over the same window and the same
     * user filter.
     */
    public AgentDashboardQueryResponseDTO queryOverview(Long startTime, Long endTime, int usageTopN,
            UserAuthority userAuthority) {
        AgentDashboardQueryResponseDTO response = new AgentDashboardQueryResponseDTO();
        response.setSummary(buildSummary(startTime, endTime, userAuthority));
        response.setUsageRanking(buildUsageRanking(startTime, endTime, usageTopN, userAuthority));
        return response;
    }

    public AgentDashboardQueryResponseDTO querySummaryWidget(Long startTime, Long endTime) {
        return querySummaryWidget(startTime, endTime, null);
    }

    public AgentDashboardQueryResponseDTO querySummaryWidget(Long startTime, Long endTime,
            UserAuthority userAuthority) {
        AgentDashboardQueryResponseDTO response = new AgentDashboardQueryResponseDTO();
        response.setSummary(buildSummary(startTime, endTime, userAuthority));
        return response;
    }

    public AgentDashboardQueryResponseDTO queryUsageRankingWidget(Long startTime, Long endTime, int usageTopN) {
        return queryUsageRankingWidget(startTime, endTime, usageTopN, null);
    }

    public AgentDashboardQueryResponseDTO queryUsageRankingWidget(Long startTime, Long endTime,
            int usageTopN, UserAuthority userAuthority) {
        AgentDashboardQueryResponseDTO response = new AgentDashboardQueryResponseDTO();
        response.setUsageRanking(buildUsageRanking(startTime, endTime, usageTopN, userAuthority));
        return response;
    }

    public List<AgentMonitorAgentOptionDTO> queryAgentOptions() {
        return queryAgentOptions(null);
    }

    /**
     * Reads every log row with no time limit and applies the user filter. It then keeps only the
     * published agents whose id appears in those rows, in the order getPublishedAgents returns
     * them.
     */
    public List<AgentMonitorAgentOptionDTO> queryAgentOptions(UserAuthority userAuthority) {
        QueryCondition allCondition = new QueryConditionImpl();
        List<MonitorLogEntity> logs = filterLogsByUser(logRepo.query(allCondition), userAuthority);
        List<String> agentIds = logs.stream()
                .map(MonitorLogEntity::getAgentId)
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .collect(Collectors.toList());

        return agentService.getPublishedAgents().stream()
                .filter(bean -> agentIds.contains(bean.getId()))
                .map(AgentMonitorAgentOptionDTO::fromBean)
                .collect(Collectors.toList());
    }

    /**
     * Counts are neither time-windowed nor user-filtered. For example, the input [a, "", a, b]
     * gives the set {a, b}. If the repository returns {a=3}, the result is {a=3, b=0}. A null or
     * all-blank input gives an empty map without calling the repository.
     */
    public Map<String, Long> queryUsageCountsByAgentIds(List<String> agentIds) {
        if (agentIds == null || agentIds.isEmpty()) {
            return new HashMap<>();
        }
        Set<String> stableAgentIds = agentIds.stream()
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (stableAgentIds.isEmpty()) {
            return new HashMap<>();
        }
        // The repository result is copied into a new HashMap, so the zero entries are added
        // without modifying the map the repository returned.
        Map<String, Long> usageCountMap = new HashMap<>(logRepo.countByAgentIds(stableAgentIds));
        stableAgentIds.forEach(agentId -> usageCountMap.putIfAbsent(agentId, 0L));
        return usageCountMap;
    }

    private AgentDashboardQueryResponseDTO.SummaryDTO buildSummary(Long startTime, Long endTime,
            UserAuthority userAuthority) {
        QueryCondition condition = buildTimeCondition(startTime, endTime);
        List<MonitorLogEntity> logs = filterLogsByUser(logRepo.query(condition), userAuthority);

        // Blank agent ids are left out of the agent count. The user count includes rows with a
        // null user id, which count as one distinct value. totalQueries counts every row,
        // including rows without an agent id.
        int totalAgents = (int) logs.stream()
                .map(MonitorLogEntity::getAgentId)
                .filter(id -> id != null && !id.isEmpty())
                .distinct()
                .count();
        long totalUsers = logs.stream()
                .map(MonitorLogEntity::getUserId)
                .distinct()
                .count();
        long totalQueries = logs.size();

        return new AgentDashboardQueryResponseDTO.SummaryDTO(totalAgents, totalQueries, totalUsers);
    }

    private AgentDashboardQueryResponseDTO.UsageRankingDTO buildUsageRanking(Long startTime, Long endTime,
            int usageTopN, UserAuthority userAuthority) {
        QueryCondition condition = buildTimeCondition(startTime, endTime);
        List<MonitorLogEntity> logs = filterLogsByUser(logRepo.query(condition), userAuthority);
        List<AgentAgg> items = new ArrayList<>(aggregateByAgent(logs).values());
        // Sorted by query count, highest first. Ties keep the HashMap's iteration order, which is
        // unspecified.
        items.sort(Comparator.comparingLong((AgentAgg item) -> item.queryCount).reversed());

        return new AgentDashboardQueryResponseDTO.UsageRankingDTO(
                buildUsageRankItems(items, usageTopN));
    }

    /**
     * A null list becomes an empty list. With no authority, or an admin authority, the list is
     * returned unchanged. Otherwise only rows whose user id equals the authority's user id are
     * kept, so an authority with a null user id keeps nothing.
     */
    private List<MonitorLogEntity> filterLogsByUser(List<MonitorLogEntity> logs, UserAuthority userAuthority) {
        if (logs == null) {
            return new ArrayList<>();
        }
        if (!logs.isEmpty() && userAuthority != null && !UserAuthorityUtil.isAdmin(userAuthority)) {
            List<MonitorLogEntity> filteredLogs = new ArrayList<>();
            for (MonitorLogEntity log : logs) {
                if (log == null || userAuthority.getUserId() == null || !userAuthority.getUserId().equals(log.getUserId())) {
                    continue;
                }
                filteredLogs.add(log);
            }
            return filteredLogs;
        }
        return logs;
    }

    /**
     * Both bounds are inclusive. A null or non-positive bound adds no restriction, so (0, null)
     * matches every row.
     */
    private QueryCondition buildTimeCondition(Long startTime, Long endTime) {
        QueryConditionImpl condition = new QueryConditionImpl();
        if (startTime != null && startTime > 0) {
            condition.addRestriction(new GteRestriction("createdAt", startTime));
        }
        if (endTime != null && endTime > 0) {
            condition.addRestriction(new LteRestriction("createdAt", endTime));
        }
        return condition;
    }

    /**
     * Rows with a null agent id are skipped, but an empty id is grouped here like any other value.
     * The name comes from the first row seen for each id. A null token count adds nothing.
     */
    private Map<String, AgentAgg> aggregateByAgent(List<MonitorLogEntity> logs) {
        Map<String, AgentAgg> map = new HashMap<>();
        for (MonitorLogEntity log : logs) {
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
            if (log.getTotalTokens() != null) {
                agg.totalTokens += log.getTotalTokens();
            }
        }
        return map;
    }

    private List<AgentDashboardQueryResponseDTO.UsageRankItemDTO> buildUsageRankItems(
            List<AgentAgg> items, int usageTopN) {
        // A usageTopN of zero or below is treated as 1. For example, 5 agents with topN 0 give 1
        // item, with topN 10 give 5 items, and no agents give none.
        int limit = Math.min(items.size(), Math.max(1, usageTopN));
        List<AgentDashboardQueryResponseDTO.UsageRankItemDTO> result = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            AgentAgg agg = items.get(i);
            // Rank is the 1-based position in the sorted list. The agent name is decoded because
            // the log writer stores it encoded.
            result.add(new AgentDashboardQueryResponseDTO.UsageRankItemDTO(
                    i + 1,
                    agg.agentId,
                    UnicodeUtil.decodeFourByteChars(agg.agentName),
                    agg.queryCount,
                    agg.totalTokens
            ));
        }
        return result;
    }

    /**
     * Mutable per-agent accumulator, filled by aggregateByAgent and read by buildUsageRankItems.
     */
    private static class AgentAgg {
        String agentId;
        String agentName;
        long queryCount = 0;
        long totalTokens = 0;
    }

}
