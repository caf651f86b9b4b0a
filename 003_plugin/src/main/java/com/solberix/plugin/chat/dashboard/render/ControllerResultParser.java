/*
 * Turns the conditions of a chat query into a map of controller values for one report, keyed by
 * controller name. The constructor reads each filter's data type from the subject metadata and
 * collects the report's inner widgets under their names with HTML tags removed; both maps are only
 * filled during construction. parse then passes each condition value through parseValue, which
 * leaves non-date values as they are and formats date values, given as epoch seconds, at the
 * precision of the matching date widget.
 */
package com.solberix.plugin.chat.dashboard.render;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.ReportBO;
import com.solberix.common.api.vo.dashboard.report.ReportConfigBundleVO;
import com.solberix.common.impl.cell.dashboard.helper.ReportConfigConvert;
import com.solberix.dashboard.api.bean.report.ReportBean;
import com.solberix.dashboard.api.bean.report.widget.ReportDataWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportInnerWidgetBean;
import com.solberix.dashboard.api.bean.report.widget.ReportWidgetBeanVisitor;
import com.solberix.dashboard.api.bean.widget.WidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateIntervalControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DatePaneControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.MonthControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.QuarterControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearMonthIntervalWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import com.solberix.plugin.chat.dashboard.api.searching.query.QueryCondition;
import com.solberix.plugin.chat.dashboard.meta.FilterWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.SubjectResourceMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.utils.CollectionUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ControllerResultParser {
    /**
     * Appended to a range condition's name to key its start and end values, e.g. "date" gives
     * "date_s" and "date_e".
     */
    public static final String RANGE_START_SUFFIX = "_s";
    public static final String RANGE_END_SUFFIX = "_e";
    /**
     * Filter name to data type, built from the subject metadata's filter infos.
     */
    private final Map<String, FilterWidgetMetaInfo.FilterDataType> controllerNameToTypeMap;
    /**
     * Inner widget by tag-free name, used to pick the date precision; stays empty when no report
     * matches the metadata id.
     */
    private final Map<String, WidgetBean> widgetNameValueMap = new HashMap<>();

    public ControllerResultParser(SubjectResourceMetaInfo metaInfo) {
        controllerNameToTypeMap = metaInfo.getFilterInfos()
                .stream()
                .collect(CollectionUtils.toMap(WidgetMetaInfo::getName, FilterWidgetMetaInfo::getFilterDataType));
        Optional<ReportBean> reportBean = CommonConfBOManager.getBundle()
                .reports()
                .reportFromId(metaInfo.getId())
                .map(ReportBO::getConfig)
                .map(ReportConfigConvert::toVO)
                .map(ReportConfigBundleVO::getConfig);
        reportBean.map(ReportBean::getReportWidgets).ifPresent(
                widgets -> widgets.forEach(
                        (widgetId, reportWidgetBean) -> reportWidgetBean.accept(new ReportWidgetBeanVisitor<Void>() {
                            @Override
                            public Void visit(ReportDataWidgetBean reportDataWidgetBean) {
                                // Data widgets are skipped; only inner widgets, which include the
                                // date controls, are kept for formatting.
                                return null;
                            }

                            @Override
                            public Void visit(ReportInnerWidgetBean reportInnerWidgetBean) {
                                WidgetBean widgetBean = reportInnerWidgetBean.getWidgetBean();
                                // Tags are stripped so the key can match the plain condition name;
                                // a later widget with the same stripped name replaces an earlier
                                // one.
                                widgetNameValueMap.put(DashboardBIInfoHelper.removeHtmlTags(widgetBean.getName()), widgetBean);
                                return null;
                            }
                        })
                )
        );
    }


    /**
     * Each condition adds one entry, or two for a range, and a later condition with the same name
     * overwrites an earlier one; e.g. a range named "d" yields keys "d_s" and "d_e".
     */
    public Map<String, Object> parse(List<QueryCondition> conditions) {
        Map<String, Object> controllerValues = new HashMap<>();

        for (QueryCondition condition : conditions) {
            String conditionName = condition.getConditionName();
            // Conditions with no known filter fall back to DIMENSION, so their values pass through
            // unchanged.
            FilterWidgetMetaInfo.FilterDataType dataType = controllerNameToTypeMap.getOrDefault(conditionName, FilterWidgetMetaInfo.FilterDataType.DIMENSION);
            if (condition.isRange()) {
                // 处理范围类型的值
                if (condition.getRangeValue() != null && condition.getRangeValue().size() > 1) {
                    controllerValues.put(conditionName + RANGE_START_SUFFIX, parseValue(conditionName, dataType, condition.getRangeValue().get(0)));
                    controllerValues.put(conditionName + RANGE_END_SUFFIX, parseValue(conditionName, dataType, condition.getRangeValue().get(1)));
                }
            } else {
                // 处理普通类型的值
                controllerValues.put(conditionName, parseValue(conditionName, dataType, condition.getNormalValue()));
            }
        }

        return controllerValues;
    }

    /**
     * Formats each value and joins them with commas, e.g. ["a","b"] becomes "a,b"; null gives null
     * and an empty list gives an empty string.
     */
    private String parseValue(String conditionName, FilterWidgetMetaInfo.FilterDataType dataType, List<String> values) {
        if (values == null) {
            return null;
        }
        List<String> parsedValues = values.stream()
                .map(s -> parseValue(conditionName, dataType, s))
                .collect(Collectors.toList());
        return String.join(",", parsedValues);  // 使用逗号分隔多个值
    }

    /**
     * Only DATE values are converted; they must be epoch-second strings, otherwise Long.parseLong
     * throws NumberFormatException.
     */
    private String parseValue(String conditionName, FilterWidgetMetaInfo.FilterDataType dataType, String value) {
        if (dataType == FilterWidgetMetaInfo.FilterDataType.DATE) {
            WidgetBean widgetBean = widgetNameValueMap.get(conditionName);
            if (widgetBean != null) {
                return formatDateStringWithGroup(widgetBean, value);
            } else {
                // 找不到对应组件时，按完整日期时间格式输出
                return TimestampFormatter.format(Long.parseLong(value), TimestampFormatter.FormatType.FULL);
            }
        } else {
            return value;
        }
    }


    /**
     * The widget type decides precision: year, year/month or year/quarter, or for date,
     * date-interval and date-pane controls either the day or the full time depending on showTime.
     */
    private String formatDateStringWithGroup(WidgetBean widgetBean, String value) {
        String dateString = widgetBean.accept(new AbstractWidgetBeanVisitor<String>() {

            @Override
            public String visit(YearControlBean yearControlBean) {
                return TimestampFormatter.format(Long.parseLong(value),
                        TimestampFormatter.FormatType.YEAR);
            }

            @Override
            public String visit(MonthControlBean monthControlBean) {
                return TimestampFormatter.format(Long.parseLong(value), TimestampFormatter.FormatType.YEAR_MONTH);
            }


            @Override
            public String visit(QuarterControlWidgetBean quarterControlWidgetBean) {
                return TimestampFormatter.format(Long.parseLong(value), TimestampFormatter.FormatType.YEAR_QUARTER);
            }

            @Override
            public String visit(DateControlBean dateControlBean) {
                // 普通日期类型
                boolean showTime = dateControlBean.getShowTime() == 1;
                return TimestampFormatter.format(Long.parseLong(value), showTime ? TimestampFormatter.FormatType.FULL : TimestampFormatter.FormatType.YEAR_MONTH_DAY);
            }

            @Override
            public String visit(DateIntervalControlBean dateIntervalControlBean) {
                boolean showTime = dateIntervalControlBean.getShowTime() == 1;
                return TimestampFormatter.format(Long.parseLong(value), showTime ? TimestampFormatter.FormatType.FULL : TimestampFormatter.FormatType.YEAR_MONTH_DAY);
            }

            @Override
            public String visit(DatePaneControlBean datePaneControlBean) {
                boolean showTime = datePaneControlBean.getShowTime() == 1;
                return TimestampFormatter.format(Long.parseLong(value), showTime ? TimestampFormatter.FormatType.FULL : TimestampFormatter.FormatType.YEAR_MONTH_DAY);
            }

            @Override
            public String visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
                // 年月范围，精确到月
                return TimestampFormatter.format(Long.parseLong(value), TimestampFormatter.FormatType.YEAR_MONTH);
            }
        });
        // A null result from the visitor falls back to the full date-time format, the same as when
        // no widget matches the condition name.
        return dateString == null ? TimestampFormatter.format(Long.parseLong(value), TimestampFormatter.FormatType.FULL) : dateString;

    }

}
