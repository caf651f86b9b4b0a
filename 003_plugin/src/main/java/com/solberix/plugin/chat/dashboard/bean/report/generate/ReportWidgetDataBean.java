package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 描述：报告组件数据 Bean
 * 用途：
 * 1. 描述单个组件实例以及其对应的查询条件与数据；
 * 2. 将「组件 + 条件 + ChartDataBean」绑定在一起。
 */
@Data // Lombok：生成 getter / setter / toString / equals 等方法
@AllArgsConstructor // Lombok：生成包含所有字段的全参数构造函数
@NoArgsConstructor // Lombok：生成无参构造函数
public class ReportWidgetDataBean {

    /**
     * 仪表盘 ID。
     * 描述：组件所属仪表盘的唯一标识。
     */
    private String dashboardId;

    /**
     * 仪表盘名称。
     */
    private String dashboardName;

    /**
     * 组件 ID。
     */
    private String widgetId;

    /**
     * 组件名称。
     */
    private String widgetName;

    /**
     * 组件附带的查询/过滤条件。
     */
    private Map<String, Object> conditions;

    /**
     * 组件查询结果数据。
     */
    private ChartDataBean widgetData;
}
