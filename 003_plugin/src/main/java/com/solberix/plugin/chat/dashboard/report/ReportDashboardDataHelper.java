/*
 * Static helpers used while preparing a report. They resolve widget IDs against the outline's
 * dashboard configs, map real widget IDs to report widget keys, flatten filter conditions into an
 * execution map and tag Markdown headings with generated IDs. Every widget lookup scans dashboards
 * in list order and returns the first widget whose id or reportWidgetId equals the requested ID,
 * so the name, dashboard and config finders share one matching rule. Nothing is kept between calls
 * except constants, and each heading tag gets a fresh random UUID, so repeated calls on the same
 * outline yield different IDs.
 */
package com.solberix.plugin.chat.dashboard.report;

import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBeanVisitor;
import com.solberix.plugin.chat.dashboard.bean.report.config.ReportOutlineDashboardConfigBean;
import com.solberix.plugin.chat.dashboard.bean.report.generate.FilterCondition;
import com.solberix.plugin.chat.dashboard.bean.report.generate.ReportOutlineHeadingMetaBean;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class ReportDashboardDataHelper {

    /**
     * Range conditions expand into two keys; name plus this suffix holds the start, e.g. a range
     * named amount yields amount_s.
     */
    private static final String RANGE_START_SUFFIX = "_s";

    /**
     * Suffix for the range end key, e.g. amount_e for the same range.
     */
    private static final String RANGE_END_SUFFIX = "_e";

    /**
     * Filled with the generated heading ID; insertHeadingMetaTags writes it as its own paragraph
     * just before the heading line.
     */
    private static final String HEADING_META_TEMPLATE = "<HeadingMeta headingId=\"%s\" />";

    /**
     * One to six hashes, whitespace, then at least one character; checked against a trimmed line,
     * so "  ## Sales" matches but "#Sales", "##" or seven hashes do not.
     */
    private static final Pattern MARKDOWN_HEADING_PATTERN = Pattern.compile("^#{1,6}\\s+.+$");

    /**
     * Returns null when no configured widget matches, which includes a blank widget ID.
     */
    public static String findReportIdByWidgetId(String widgetId, List<ReportOutlineDashboardConfigBean> sectionDataSources) {
        ReportOutlineDashboardConfigBean dashboardConfig = findDashboardConfigByWidgetId(widgetId, sectionDataSources);
        return dashboardConfig == null ? null : dashboardConfig.getDashboardId();
    }

    /**
     * Prefers a non-blank reportWidgetId and otherwise falls back to id, which may itself be null.
     */
    public static String getConfiguredWidgetId(ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig) {
        if (widgetConfig == null) {
            return null;
        }
        return StringUtils.isNotBlank(widgetConfig.getReportWidgetId()) ? widgetConfig.getReportWidgetId() : widgetConfig.getId();
    }

    /**
     * Never returns null, and insertion order follows the report's widget map. Only data widgets
     * with a non-blank real ID are added and inner widgets are skipped. If two widgets share a
     * real ID, the later map key wins.
     */
    public static Map<String, String> buildRealWidgetIdToReportWidgetId(ReportBean reportBean) {
        Map<String, String> realWidgetIdToReportWidgetId = new LinkedHashMap<>();
        if (reportBean == null || reportBean.getReportWidgets() == null || reportBean.getReportWidgets().isEmpty()) {
            return realWidgetIdToReportWidgetId;
        }
        
        for (Map.Entry<String, ReportWidgetBean> entry : reportBean.getReportWidgets().entrySet()) {
            // The visitor dispatches on the widget's concrete type, and it captures entry so that
            // the report map key becomes the value.
            entry.getValue().accept(new ReportWidgetBeanVisitor<Void>() {
                @Override
                public Void visit(ReportDataWidgetBean reportDataWidgetBean) {
                    if (reportDataWidgetBean != null && StringUtils.isNotBlank(reportDataWidgetBean.getRealWidgetId())) {
                        realWidgetIdToReportWidgetId.put(reportDataWidgetBean.getRealWidgetId(), entry.getKey());
                    }
                    return null;
                }

                @Override
                public Void visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                    return null;
                }
            });
        }
        
        return realWidgetIdToReportWidgetId;
    }

    /**
     * Null when no widget matches or when the matching widget has no name.
     */
    public static String findWidgetNameByWidgetId(String widgetId, List<ReportOutlineDashboardConfigBean> sectionDataSources) {
        ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig = findWidgetConfigByWidgetId(widgetId, sectionDataSources);
        return widgetConfig == null ? null : widgetConfig.getWidgetName();
    }

    public static String findDashboardNameByWidgetId(String widgetId, List<ReportOutlineDashboardConfigBean> sectionDataSources) {
        ReportOutlineDashboardConfigBean dashboardConfig = findDashboardConfigByWidgetId(widgetId, sectionDataSources);
        return dashboardConfig == null ? null : dashboardConfig.getDashboardName();
    }

    /**
     * Returns the first dashboard holding a matching widget. Dashboards with a null widget list
     * are skipped, and a null or empty source list gives null.
     */
    public static ReportOutlineDashboardConfigBean findDashboardConfigByWidgetId(String widgetId, List<ReportOutlineDashboardConfigBean> sectionDataSources) {
        if (sectionDataSources == null || sectionDataSources.isEmpty()) {
            return null;
        }
        for (ReportOutlineDashboardConfigBean dashboardConfigBean : sectionDataSources) {
            List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> widgetConfigs = dashboardConfigBean.getWidgetConfigs();
            if (widgetConfigs == null) {
                continue;
            }
            for (ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig : widgetConfigs) {
                if (matchesWidgetId(widgetId, widgetConfig)) {
                    return dashboardConfigBean;
                }
            }
        }
        return null;
    }

    /**
     * Uses the same scan as findDashboardConfigByWidgetId but returns the widget config, so both
     * always agree on which widget is the first match.
     */
    public static ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean findWidgetConfigByWidgetId(String widgetId, List<ReportOutlineDashboardConfigBean> sectionDataSources) {
        if (sectionDataSources == null || sectionDataSources.isEmpty()) {
            return null;
        }
        for (ReportOutlineDashboardConfigBean dashboardConfigBean : sectionDataSources) {
            List<ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean> widgetConfigs = dashboardConfigBean.getWidgetConfigs();
            if (widgetConfigs == null) {
                continue;
            }
            for (ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig : widgetConfigs) {
                if (matchesWidgetId(widgetId, widgetConfig)) {
                    return widgetConfig;
                }
            }
        }
        return null;
    }

    /**
     * A widget can be found by either its configured id or its report widget ID. A blank requested
     * ID never matches, and a null field on the config simply fails the equality check.
     */
    private static boolean matchesWidgetId(String widgetId, ReportOutlineDashboardConfigBean.ReportOutlineWidgetConfigBean widgetConfig) {
        if (widgetConfig == null || StringUtils.isBlank(widgetId)) {
            return false;
        }
        return StringUtils.equals(widgetId, widgetConfig.getId()) || StringUtils.equals(widgetId, widgetConfig.getReportWidgetId());
    }

    /**
     * 将筛选条件列表解析为执行期可直接消费的条件Map
     *
     * @param filterConditions 统一筛选条件列表
     * @return 条件Map，范围区间会展开为 _s 和 _e 两个键
     */
    public static Map<String, Object> parseWidgetCondition(List<FilterCondition> filterConditions) {
        // The map does not keep key order, and a later condition with the same name overwrites an
        // earlier one.
        Map<String, Object> conditions = new HashMap<>();
        if (filterConditions == null || filterConditions.isEmpty()) {
            return conditions;
        }

        for (FilterCondition filterCondition : filterConditions) {
            // A name that is blank after trimming is skipped, but a kept name is used untrimmed as
            // the key.
            if (filterCondition == null || filterCondition.getConditionName() == null || filterCondition.getConditionName().trim().isEmpty()) {
                continue;
            }

            String conditionName = filterCondition.getConditionName();
            if (filterCondition.isRange()) {
                List<String> rangeValue = filterCondition.getRangeValue();
                // A range needs at least two values and anything past the second is ignored, e.g.
                // [a, b, c] yields only name_s = a and name_e = b.
                if (rangeValue == null || rangeValue.size() <= 1) {
                    continue;
                }
                conditions.put(conditionName + RANGE_START_SUFFIX, rangeValue.get(0));
                conditions.put(conditionName + RANGE_END_SUFFIX, rangeValue.get(1));
                continue;
            }

            List<String> normalValue = filterCondition.getNormalValue();
            if (normalValue == null || normalValue.isEmpty()) {
                continue;
            }
            // Several values are joined with commas, e.g. region [East, West] becomes region =
            // "East,West".
            conditions.put(conditionName, String.join(",", normalValue));
        }

        return conditions;
    }

    /**
     * 在大纲的每个 Markdown 标题前插入带唯一 ID 的 HeadingMeta 标签
     */
    public static ReportOutlineHeadingMetaBean insertHeadingMetaTags(String outline) {
        // A blank outline yields empty text and an empty ID list rather than null.
        if (StringUtils.isBlank(outline)) {
            return new ReportOutlineHeadingMetaBean("", Collections.emptyList());
        }

        // \R splits on any line break, and limit -1 keeps trailing empty segments, so the rebuilt
        // text keeps every line while each break becomes \n.
        String[] lines = outline.split("\\R", -1);
        StringBuilder outlineBuilder = new StringBuilder();
        List<String> headingIds = new ArrayList<>();

        for (int index = 0; index < lines.length; index++) {
            String line = lines[index];
            if (isMarkdownHeading(line)) {
                String headingId = generateHeadingId();
                headingIds.add(headingId);
                // The tag and a blank line are written before the heading, so headingIds follows
                // the order in which headings appear.
                outlineBuilder.append(String.format(HEADING_META_TEMPLATE, headingId)).append("\n\n");
            }

            outlineBuilder.append(line);
            // A newline is added only between segments, which restores the original breaks, e.g.
            // "a\n" splits into [a, ""] and rebuilds as a followed by one newline.
            if (index < lines.length - 1) {
                outlineBuilder.append("\n");
            }
        }

        return new ReportOutlineHeadingMetaBean(outlineBuilder.toString(), headingIds);
    }

    private static boolean isMarkdownHeading(String line) {
        if (line == null) {
            return false;
        }
        return MARKDOWN_HEADING_PATTERN.matcher(line.trim()).matches();
    }

    private static String generateHeadingId() {
        // The hd_ prefix plus a random UUID makes IDs distinct across calls but not stable for the
        // same heading.
        return "hd_" + UUID.randomUUID().toString();
    }
}
