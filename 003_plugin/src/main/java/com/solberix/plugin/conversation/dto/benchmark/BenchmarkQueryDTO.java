/*
 * Describes one benchmark test case, with both original and manually entered wording for the
 * question and its description. The two JsonIgnore getters pick the manual value when it is
 * non-empty and otherwise fall back to the original. JsonIgnore keeps those getters out of JSON
 * serialization.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import com.fr.third.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Data;

/**
 * Benchmark 测试用例
 */
@Data
public class BenchmarkQueryDTO {

    private String id;
    private String subjectId;
    private String tagId;
    private String originalQuery;              // 原始问法
    private String expectedDescription;        // 预期结果描述（可能为空）
    private String manualExpectedDescription;
    private boolean hasExpectedDescription;
    private String manualCorrectedQuery;       // 人工纠偏后的问法（不为空时作为测试用例）
    private BenchmarkExpectedDataDTO expectedData;

    /**
     * 获取有效的问法：manualCorrectedQuery 非空用它，否则用 originalQuery
     */
    @JsonIgnore
    public String getEffectiveQuery() {
        // Only null or "" counts as absent, so a whitespace-only value such as " " still replaces
        // originalQuery.
        return (manualCorrectedQuery != null && !manualCorrectedQuery.isEmpty())
                ? manualCorrectedQuery : originalQuery;
    }

    /**
     * 获取有效的预期描述：manualExpectedDescription 非空用它，否则用 expectedDescription
     */
    @JsonIgnore
    public String getEffectiveExpectedDescription() {
        return (manualExpectedDescription != null && !manualExpectedDescription.isEmpty())
                ? manualExpectedDescription : expectedDescription;
    }
}
