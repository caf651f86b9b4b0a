/*
 * Carries a preview of an analysis plan configuration: its id and title, the trigger query
 * sentences, one main field, and the lists of referenced metric and dimension fields.
 */
package com.solberix.plugin.conversation.dto.config;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;

import java.util.List;

import lombok.Data;

/**
 * 预览实体
 */
@Data
public class AnalysisPlanConfigPreviewDTO {
    private String configId;
    private String title;
    private List<QuerySentence> triggers;
    private TableFieldInfo mainField;
    private List<TableFieldInfo> referencedMetricList;
    private List<TableFieldInfo> referencedDimensionList;

    public AnalysisPlanConfigPreviewDTO() {
    }
}
