package com.solberix.plugin.chat.dashboard.es.mapping.entity;

import com.solberix.plugin.chat.dashboard.es.ESColumn;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Document for a text widget: its name (from WidgetESEntity) and the text it shows.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TextWidgetESEntity extends WidgetESEntity {
    @ESColumn(highlight = true)
    private String text;
}
