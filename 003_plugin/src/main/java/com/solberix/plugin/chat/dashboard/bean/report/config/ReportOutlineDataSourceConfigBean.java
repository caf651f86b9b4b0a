/*
 * Plain Lombok data holder with no logic of its own, linking one storage key to a list of
 * dashboard entry configs.
 */
package com.solberix.plugin.chat.dashboard.bean.report.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportOutlineDataSourceConfigBean {
    /**
     * 数据源在报告数据集中存储的key
     */
    private String key;
    /**
     * 数据源关联的仪表板及仪表板下的组件配置
     */
    private List<ReportOutlineDashboardConfigBean> dashboardConfigs;
}
