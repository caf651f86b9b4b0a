package com.solberix.plugin.chat.dashboard.bean.report.generate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * 描述：报告卡片筛选上下文 Bean
 * 用途：
 * 1. 描述单张卡片在报告章节内的筛选与过滤链关系。
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ReportWidgetFilterContextBean {
    /**
     * 组件名称。
     */
    private String widgetName;

    /**
     * 筛选组件信息映射。
     */
    private Map<String, ReportFilterWidgetInfoBean> filterWidgetInfoMap;
}
