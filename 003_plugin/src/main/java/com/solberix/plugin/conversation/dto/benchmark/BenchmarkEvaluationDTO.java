/*
 * Holds the result of evaluating one benchmark query: execution status and timing, row-level
 * alignment counts, an overall model score and reason, per-dimension scores and reasons,
 * suggestions, a final score and verdict, and the raw returned headers and rows. Lombok generates
 * accessors, equality and a builder.
 */
package com.solberix.plugin.conversation.dto.benchmark;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The builder relies on the all-args constructor, while the no-args constructor allows an empty
 * instance to be filled through setters.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BenchmarkEvaluationDTO {
    private String queryId;

    // ==========================================
    // 1. 执行结果与数据对齐
    // ==========================================
    private boolean executionSuccess;
    private String errorMessage;
    private long executionTime;
    private double dataMatchScore;        // 数据对齐得分
    /**
     * Primitive counts and scores read as 0 when left unset, so zero cannot separate "not
     * computed" from a real zero; the boxed dimension scores stay null instead.
     */
    private int matchedRowCount;
    private int expectedRowCount;
    private int actualRowCount;

    // ==========================================
    // 2. 大模型全局综合评价
    // ==========================================
    private double llmScore;
    private String llmReason;

    // ==========================================
    // 3. 分维度打分明细
    // ==========================================
    /** 语义理解准确率得分 */
    private Double semanticScore;
    /** 字段映射准确率得分 */
    private Double fieldScore;
    /** 数据匹配准确率得分 */
    private Double dataScore;

    // 三大核心准确率的判定理由
    private String semanticReason;
    private String fieldReason;
    private String dataReason;

    // ==========================================
    // 4. 综合解释与建议
    // ==========================================
    private String explanation;
    private List<SuggestionDTO> suggestions;
    /** @deprecated 请使用 suggestions 集合 */
    @Deprecated
    private String suggestion;

    // ==========================================
    // 5. 最终成绩单结论
    // ==========================================
    /** 最终综合得分 */
    private double finalScore;

    /** 综合测评结果判定 */
    private String evaluationResult;

    // 实际返回的原始结构数据 (Headers只存表头，Rows存对应的数据行)
    private List<String> actualHeaders;
    private List<List<Object>> actualRows;
}
