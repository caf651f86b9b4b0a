package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;
import java.util.Map;

/**
 * 描述：报告章节准备信息 Bean
 * 用途：
 *  1. 作为章节执行前整理后的结构化载体；
 *  2. 统一承接 SectionOutline、卡片配置、Schema、过滤链关系等章节执行输入。
 */
@Data // Lombok：生成 getter/setter、toString、equals 等方法
@AllArgsConstructor // Lombok：生成全参数构造函数
@NoArgsConstructor // Lombok：生成无参数构造函数
public class ReportPreparedSectionBean {
    /**
     * 章节大纲信息。
     */
    private String sectionOutline;

    /**
     * 章节内的仪表板卡片/表格配置列表。
     */
    private List<ReportOutlineDashboardConfigBean> sectionDashboardConfigs;

    /**
     * 当前章节关联卡片的 Schema 信息。
     */
    private List<ChartWidgetMetaInfo> dashboardWidgetSchemas;

    /**
     * 当前章节的筛选链与过滤图联动信息。
     * 描述：Key 为卡片 widgetId，Value 为该卡片对应的筛选/联动上下文。
     */
    private Map<String, ReportWidgetFilterContextBean> widgetFilterContextMap;

    /**
     * 真实 widgetId -> 原始 widgetId 映射。
     */
    private Map<String, String> realWidgetIdToOriginalWidgetId;
}
