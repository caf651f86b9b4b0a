/*
 * Holds one dashboard query result in three parts: summary counts, token totals with a per-date
 * breakdown, and a ranked list of usage per agent. Lombok generates the accessors, equality and
 * string output for the outer class and each nested class.
 */
package com.solberix.plugin.dora.agent.service.dto.monitor;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.util.List;

/**
 * 首页监控响应 DTO
 *
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class AgentDashboardQueryResponseDTO {
    /**
     * The outer class has only a no-argument constructor, so the three parts are filled in through
     * setters.
     */
    private SummaryDTO summary;
    private TokenTrendDTO tokenTrend;
    private UsageRankingDTO usageRanking;

    /**
     * The counts are primitive long, so an unset count reads as 0 rather than null.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class SummaryDTO {
        /** 图表数量 */
        private long totalAgents;
        /** 查询次数 */
        private long totalQueries;
        /** 查询用户数 */
        private long totalUsers;
    }

    /**
     * Unlike the summary counts, these token fields are boxed Long and may be null when not set.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class TokenTrendDTO {
        /** 输入 token 总数 */
        private Long inputTokens;
        /** 输出 token 总数 */
        private Long outputTokens;
        /** token 总数 */
        private Long totalTokens;
        /** 按时间区间的明细列表 */
        private List<TokenTrendItemDTO> items;
    }

    /**
     * The date is a plain string, so its format is whatever the code filling it supplies.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class TokenTrendItemDTO {
        /** 日期 */
        private String date;
        /** 输入 token */
        private Long inputTokens;
        /** 输出 token */
        private Long outputTokens;
        /** token 总数 */
        private Long totalTokens;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class UsageRankingDTO {
        /** 用量排行列表 */
        private List<UsageRankItemDTO> items;
    }

    /**
     * Rank is a primitive int that defaults to 0, while the usage counts are boxed Long.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class UsageRankItemDTO {
        /** 排名 */
        private int rank;
        /** 图表标识 */
        private String agentId;
        /** 图表名称 */
        private String agentName;
        /** 请求次数 */
        private Long queryCount;
        /** 输入 tokens */
        private Long inputTokens;
        /** 输出 tokens */
        private Long outputTokens;
        /** 总 tokens */
        private Long totalTokens;
    }
}
