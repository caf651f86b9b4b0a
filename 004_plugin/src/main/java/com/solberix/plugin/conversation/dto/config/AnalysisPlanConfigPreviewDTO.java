/*
 * Lombok @Data DTO holding a summary preview of an analysis plan config: its id, title, trigger
 * query sentences, main field, and the metric and dimension fields it references.
 */
package com.solberix.plugin.conversation.dto.config;

import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import lombok.Data;

import java.util.List;

/**
 * 分析规划配置信息预览DTO （总览）
 */
@Data
public class AnalysisPlanConfigPreviewDTO {
    /**
     * Identifier of the previewed config; no format or uniqueness rule is enforced here.
     */
    private String configId;

    /**
     * 配置标题
     */
    private String title;

    /**
     * 触发语句，预设配置后可通过这样触发
     */
    private List<QuerySentence> triggers;

    /**
     * 主字段配置
     */
    private TableFieldInfo mainField;

    /**
     * 引用的指标列表
     */
    private List<TableFieldInfo> referencedMetricList;

    /**
     * 引用的维度列表
     */
    private List<TableFieldInfo> referencedDimensionList;
}
