/*
 * Immutable record tying an analysis behaviour to one dimension column, identified by field name
 * and table name, at a given time unit; FineParserContext stores these and filters them by all
 * three keys.
 */
package com.solberix.plugin.conversation.mapper;

import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.intent.base.TimeUnitType;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class AttachTimeUnitBehaviour {
    /**
     * 维度名称
     */
    private final String dimensionName;
    /**
     * 维度所属表名
     */
    private final String dimensionTableName;
    /**
     * 时间单位
     */
    private final TimeUnitType timeUnitType;
    /**
     * 分析属性
     */
    private final AnalysisBehaviour analysisBehaviour;
}
