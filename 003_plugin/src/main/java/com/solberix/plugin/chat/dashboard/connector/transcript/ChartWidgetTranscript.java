package com.solberix.plugin.chat.dashboard.connector.transcript;

import lombok.Data;

/**
 * @description: 图表组件：id、名称、图表类型、备注与字段数据
 */
@Data
public class ChartWidgetTranscript {
    private String id;

    private String name;

    private String chartType;

    private String comment;

    /**
     * Field names, types and rows of the chart; stays null when the chart has no data.
     */
    private FieldTranscript fieldDetails;
}
