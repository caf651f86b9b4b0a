package com.solberix.plugin.conversation.attribution;

import com.solberix.plugin.conversation.bean.attribution.expression.AttributionNodeVariable;
import com.solberix.plugin.conversation.bean.attribution.expression.result.AttributionMetricResult;

import java.util.List;

/**
 * 指标分解归因分析器,计算指标之间的关系，并返回最终结果
 */
public interface DecompositionAttributionAnalyzer {

    /**
     * 指标分解归因分析
     *
     * @param attributionNodeVariable 根指标表达式
     * @return 除根指标外其他所有所有子指标的增加量
     */
    List<AttributionMetricResult> analysis(AttributionNodeVariable attributionNodeVariable);
}
