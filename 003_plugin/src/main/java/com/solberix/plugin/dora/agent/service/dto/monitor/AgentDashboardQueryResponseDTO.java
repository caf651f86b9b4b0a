/*
 * Carries a dashboard query result in two parts, summary totals and a ranked usage list, as nested
 * types whose accessors, equals and toString Lombok @Data generates.
 */
package com.solberix.plugin.dora.agent.service.dto.monitor;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * Agent Dashboard 查询结果 DTO
 */
@Data
public class AgentDashboardQueryResponseDTO {

    /**
     * 统计摘要
     */
    private SummaryDTO summary;

    /**
     * 使用排名
     */
    private UsageRankingDTO usageRanking;

    /**
     * Totals are primitive long, so an unset field reads as 0 rather than null.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SummaryDTO {
        /** Agent 总数 */
        private long totalAgents;
        /** 对话总次数 */
        private long totalQueries;
        /** 用户总数 */
        private long totalUsers;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UsageRankingDTO {
        /** 排名列表 */
        private List<UsageRankItemDTO> items;
    }

    /**
     * Rank is a primitive int, while the two counts are boxed Long and stay null when unset.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class UsageRankItemDTO {
        /** 排名 */
        private int rank;
        /** Agent ID */
        private String agentId;
        /** Agent 名称 */
        private String agentName;
        /** 提问次数 */
        private Long queryCount;
        /** Token 使用量 */
        private Long totalTokens;
    }
}
