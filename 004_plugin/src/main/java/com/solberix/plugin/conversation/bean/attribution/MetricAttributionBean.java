/*
 * Lombok @Data holder bundling a linked table widget, its explain setting and extra sources with a
 * list of click metrics.
 */
package com.solberix.plugin.conversation.bean.attribution;

import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainExtraSourceBean;
import com.solberix.dashboard.api.bean.widget.explain.setting.WidgetExplainSettingBean;
import com.solberix.dashboard.api.bean.widget.link.ClickValue;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import lombok.Data;

import java.util.List;

@Data
public class MetricAttributionBean {
    private TableWidgetBean linkedWidget;
    private WidgetExplainSettingBean setting;
    private WidgetExplainExtraSourceBean extraSources;
    private List<ClickMetric> clickMetrics;


    @Data
    public static class ClickMetric {
        /**
         * Boxed, so it stays null until set.
         */
        private Double metricValue;
        private ClickValue clickValue;
    }
}
