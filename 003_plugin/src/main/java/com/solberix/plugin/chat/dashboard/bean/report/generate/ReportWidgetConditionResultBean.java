package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 描述：组件条件结果 Bean
 * 用途：
 * - 结构：Map<WidgetId, List<List<FilterCondition>>>
 * - 表示每个组件的过滤条件集合
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportWidgetConditionResultBean {

    /**
     * 组件ID -> 条件组
     */
    private Map<String, List<List<FilterCondition>>> widgetConditions;
}
