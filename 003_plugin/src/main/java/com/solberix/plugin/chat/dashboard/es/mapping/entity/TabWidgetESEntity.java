/*
 * Extends the shared widget document with a nested list of tabs. Each tab is reduced to its name,
 * which is boosted HIGH and marked for highlighting.
 */
package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * callSuper = true makes equals and hashCode also compare the inherited WidgetESEntity fields, not
 * only tabInfoList.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class TabWidgetESEntity extends WidgetESEntity {
    /**
     * 看板标签页信息
     */
    @ESColumn(type = ESColumn.Type.NESTED)
    private List<TabInfo> tabInfoList;

    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class TabInfo {
        /**
         * 标签页面名字
         */
        @ESColumn(boost = SearchBoost.HIGH, highlight = true)
        private String tabName;
    }
}
