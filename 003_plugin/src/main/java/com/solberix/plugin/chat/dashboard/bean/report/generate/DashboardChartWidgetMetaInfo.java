package com.solberix.plugin.chat.dashboard.bean.report.generate;

import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import lombok.Data;

import java.util.List;

/**
 * @Description 仪表板中图表相关信息
 */
@Data
public class DashboardChartWidgetMetaInfo {
    /** 仪表板id*/
    private String dashboardId;

    /** 仪表板名称*/
    private String dashboardName;

    /** 仪表板中报表相关信息列表*/
    private List<ChartWidgetMetaInfo> chartWidgetMetaInfos;


}
