package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import com.solberix.plugin.chat.dashboard.es.search.SearchBoost;
import lombok.Data;

/**
 * Fields shared by every widget document: the widget name, ranked high and highlighted.
 */
@Data
public abstract class WidgetESEntity implements ESEntity {
    @ESColumn(boost = SearchBoost.HIGH, highlight = true)
    private String name;
}
