package com.solberix.plugin.conversation.data.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One column header of a chat result: the widget dimension id (dId), the field id, the shown
 * text, the field type ("Dimension", "Metric", ...) and the unit of its values.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HeaderCell {
    private String dId;

    private String fieldId;

    private String text;

    private String fieldType;

    private String unit;
}
