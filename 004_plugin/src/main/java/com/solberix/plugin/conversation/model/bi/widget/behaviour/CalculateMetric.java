package com.solberix.plugin.conversation.model.bi.widget.behaviour;

import com.solberix.plugin.conversation.model.Model;
import com.solberix.plugin.conversation.model.bi.widget.base.AggregateType;
import com.solberix.plugin.conversation.model.bi.widget.base.SummationType;
import com.solberix.plugin.conversation.model.bi.widget.base.SwiftComputeType;

import lombok.Data;
import org.jetbrains.annotations.Nullable;

/**
 * @Description 计算指标
 **/
@Data
@Model("CalculateMetric")
public class CalculateMetric implements AnalysisBehaviour {
    /**
     * 快速计算方式
     */
    @Nullable
    private SwiftComputeType swiftCompute;

    /**
     * 汇总方式
     * 即对展开维度的聚合方式 常规为求和
     */
    private AggregateType aggregateType;
    /**
     * 计算选项
     * 默认
     * 去重
     * 不去重
     */
    private CalculationOption calculationOption = CalculationOption.DEFAULT;

    /**
     * 数据格式化
     */
    private MetricDataFormat metricDataFormat = MetricDataFormat.getAuto();
    /**
     * 在GroupBy中的总计展示方式
     * 注意这个和aggregateType是不同的 这个属性是在GroupBy中Metric设置的 是用于指标本身的绘制的
     * 而统计则是对于展开的维度的聚合
     * 举例说来 统计是对于 sales的sum 而在groupBy后双维度之上的则展示的是sales的平均
     */
    private SummationType summationType = SummationType.HIDE;
}
