package com.solberix.plugin.dora.agent.service.skill.dataquery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 反思决策。
 * 判断当前回答是否满足要求，若不满足则提供改写后的 query 建议。
 */
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RetryDecision {
    /**
     * 是否已满足用户需求
     */
    private boolean satisfied;

    /**
     * 判断理由
     */
    private String reason;

    /**
     * 预期的改变
     */
    private String expectedChange;

    /**
     * 基于当前 query 改写的新 query
     */
    private String rewrittenQuery;
}
