/*
 * Records a group of widget ids and the kind of link among them, such as a filter driving charts
 * or a tab grouping widgets.
 */
package com.solberix.plugin.chat.dashboard.meta;

import lombok.Data;

import java.util.List;

@Data
public class WidgetAssociation {
    private List<String> widgetIds;
    private WidgetAssociationType associationType;

    public enum WidgetAssociationType {
        FILTER_TO_CHART,    // 因素与图表组件的关联
        COMBINATION,        // 组合图表组件的关联
        TAB_COMPONENT,      // TAB页组件的关联
        TEXT_TO_CHART       // 文本组件描述的关联
    }
}
