/*
 * Holds a structured description of one query's intent: the main metric (name, table field,
 * aggregation), the main dimension (name, table field), filter values, the full lists of metric
 * and dimension names, flags for comparison and group-by output, and the dataset ID, subject ID
 * and original question. Lombok generates the accessors and the builder. The three list fields
 * default to empty lists, so a spec built without them has an empty list rather than null.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import lombok.Builder;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * 意图自描述结构体。
 */
@Data
@Builder
public class IntentSpec {
    /**
     * 指标名称
     */
    private String metricName;

    /**
     * 指标字段 ID（表字段）
     */
    private String metricField;

    /**
     * 聚合函数
     */
    private String aggregation;

    /**
     * 维度名称
     */
    private String dimensionName;

    /**
     * 维度字段 ID（表字段）
     */
    private String dimensionField;

    /**
     * 维度过滤值（可能包含多个）
     */
    @Builder.Default
    private List<String> filterValues = defaultFilterValues();

    /**
     * 是否需要对比分析（如“哪个更高”）
     */
    private boolean compareRequired;

    /**
     * 是否要求按维度分组输出
     */
    private boolean groupByRequired;

    /**
     * 维度名称列表
     */
    @Builder.Default
    private List<String> dimensionNames = defaultDimensionNames();

    /**
     * 指标名称列表
     */
    @Builder.Default
    private List<String> metricNames = defaultMetricNames();

    /**
     * 数据集 ID
     */
    private String datasetId;

    /**
     * 主题域 ID
     */
    private String subjectId;

    /**
     * 原始用户问题
     */
    private String originalQuery;

    /**
     * Each call returns a new mutable list, so every spec built without this field gets its own
     * list and never shares it with another spec.
     */
    private static List<String> defaultFilterValues() {
        return new ArrayList<>();
    }

    private static List<String> defaultDimensionNames() {
        return new ArrayList<>();
    }

    private static List<String> defaultMetricNames() {
        return new ArrayList<>();
    }
}
