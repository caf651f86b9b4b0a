/*
 * Lombok data holder that bundles one chart widget metadata object with two string-keyed maps, and
 * can be built empty or with all three fields.
 */
package com.solberix.plugin.chat.dashboard.report;

import com.solberix.plugin.chat.dashboard.bean.report.generate.DashboardChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DashboardPreparationResult {
    private DashboardChartWidgetMetaInfo dashboardChartWidgetMetaInfo;
    private Map<String, WidgetMetaInfo> filterWidgetMetaInfos;
    /**
     * Keyed by real widget ID, with the original widget ID as the value.
     */
    private Map<String, String> realWidgetIdToOriginalWidgetId;
}
