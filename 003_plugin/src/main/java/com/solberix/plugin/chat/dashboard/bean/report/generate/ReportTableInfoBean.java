package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 描述：表信息 Bean
 * 用途：
 *  1. 描述规划结果中的单个表引用信息；
 *  2. 表示某个仪表板上的某个组件以及对应的过滤条件。
 */
@Data // Lombok：生成 getter / setter / toString / equals 等方法
@AllArgsConstructor // Lombok：生成包含所有字段的全参数构造函数
@NoArgsConstructor // Lombok：生成无参构造函数
public class ReportTableInfoBean {

    /**
     * 仪表板 ID。
     * 描述：表示当前表所属的仪表板唯一标识。
     */
    private String dashboardId;

    /**
     * 报告中使用的组件实例 ID。
     */
    private String reportWidgetId;

    /**
     * 表过滤条件。
     */
    private Map<String, Object> conditions;
}
