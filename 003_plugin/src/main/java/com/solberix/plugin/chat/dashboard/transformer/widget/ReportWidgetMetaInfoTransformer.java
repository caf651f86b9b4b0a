/*
 * Converts dashboard widget beans into the meta-info objects used by the chat layer, dispatching
 * on the widget's concrete type through the visitor. Table, chart, detail and cross-table widgets
 * become ChartWidgetMetaInfo through transformChartWidgetBean. That method walks the view's fields
 * in order, classifies each one, picks a display name and, for dimension fields, attaches the
 * distinct values from the calculated result. String and tree controls become DIMENSION filters
 * that may carry preloaded values, number controls become METRIC filters, and time controls become
 * DATE filters. Content widgets become text and multi-tab widgets become tab lists, while the
 * remaining types fall back to the superclass. The two maps and the authority are set at
 * construction and only read afterwards.
 */
package com.solberix.plugin.chat.dashboard.transformer.widget;

import com.solberix.common.api.bo.CommonConfBOManager;
import com.solberix.common.api.bo.dashboard.WidgetBO;
import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.common.api.provider.ProviderFactory;
import com.solberix.common.api.result.BIResult;
import com.solberix.dashboard.api.bean.widget.chart.VanChartWidgetBean;
import com.solberix.dashboard.api.bean.widget.combine.CombineWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.AbstractControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.NumberWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.number.SingleSliderWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ClearWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ContentWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.FilterWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ImageWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.QueryWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.ResetWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.other.WebWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.AbstractStringWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.ListLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringGroupBean;
import com.solberix.dashboard.api.bean.widget.control.string.StringListControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.AbstractTimeControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DateIntervalControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.DatePaneControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.MonthControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.QuarterControlWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.time.TimeGroupBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearControlBean;
import com.solberix.dashboard.api.bean.widget.control.time.YearMonthIntervalWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeLabelWidgetBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeListBean;
import com.solberix.dashboard.api.bean.widget.control.tree.TreeWidgetBean;
import com.solberix.dashboard.api.bean.widget.custom.CustomWidgetBean;
import com.solberix.dashboard.api.bean.widget.detail.DetailWidgetBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.export.ExcelReportWidgetBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.freeze.FreezeWidgetBean;
import com.solberix.dashboard.api.bean.widget.multitab.MultiTabWidgetBean;
import com.solberix.dashboard.api.bean.widget.multitab.WidgetTabBean;
import com.solberix.dashboard.api.bean.widget.setting.WidgetView;
import com.solberix.dashboard.api.bean.widget.table.CrossTableBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.visitor.AbstractWidgetBeanVisitor;
import com.solberix.dashboard.api.structure.result.preview.control.string.StringControlPreviewResult;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.plugin.chat.dashboard.meta.ChartWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FieldMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.FilterWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TabWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.TextWidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.meta.WidgetMetaInfo;
import com.solberix.plugin.chat.dashboard.render.DashboardBIInfoHelper;
import com.solberix.plugin.chat.dashboard.utils.ChartTypeTranslator;
import com.solberix.plugin.conversation.bean.copilot.ChartDataBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.service.ConversationCalculationService;
import com.solberix.plugin.conversation.service.helper.StringControlPreviewFetchUtil;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 将BI Widget的领域模型转换为Copilot的Dashboard meta结构
 */
public class ReportWidgetMetaInfoTransformer extends AbstractWidgetBeanVisitor<WidgetMetaInfo> {

    /**
     * Passed as the value limit to StringControlPreviewFetchUtil.reloadAllValuesIfNecessary when
     * string control values are reloaded.
     */
    private static final int STRING_CONTROL_MAX_VALUES = 500;
    /**
     * Calculated results keyed by the widget's wid. Chart widgets read it to extract field values
     * and string controls read it for preview values; a missing entry just skips value extraction.
     */
    private final Map<String, BIResult> realWidgetIdToResult;
    /**
     * Used only by transformChartWidgetBean to choose the id written into chart meta, falling back
     * to the wid itself when there is no entry. Filter, text and tab meta always use the wid
     * directly.
     */
    private final Map<String, String> realWidgetIdToReportWidgetId;
    /**
     * May be null (see the two-argument constructor); it is only forwarded to the string control
     * value reload.
     */
    private final UserAuthority userAuthority;


    /**
     * Builds a transformer with no user authority, so string control reloads receive null.
     */
    public ReportWidgetMetaInfoTransformer(Map<String, BIResult> realWidgetIdToResult, Map<String, String> realWidgetIdToReportWidgetId) {
        this(realWidgetIdToResult, realWidgetIdToReportWidgetId, null);
    }

    /**
     * Stores both maps by reference, so entries the caller adds later are still seen by later
     * visits.
     */
    public ReportWidgetMetaInfoTransformer(Map<String, BIResult> realWidgetIdToResult,
                                           Map<String, String> realWidgetIdToReportWidgetId,
                                           UserAuthority userAuthority) {
        this.realWidgetIdToResult = realWidgetIdToResult;
        this.realWidgetIdToReportWidgetId = realWidgetIdToReportWidgetId;
        this.userAuthority = userAuthority;
    }


    /**
     * Table widgets get a fixed localized chart type label; fields, id, name and comment come from
     * the shared chart transform.
     */
    @Override
    public WidgetMetaInfo visit(TableWidgetBean tableWidgetBean) {
        ChartWidgetMetaInfo chartWidgetMetaInfo = new ChartWidgetMetaInfo();
        chartWidgetMetaInfo.setChartType(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Widget_Meta_Data_Group_Widget"));
        transformChartWidgetBean(tableWidgetBean, chartWidgetMetaInfo);
        return chartWidgetMetaInfo;
    }

    /**
     * A null or empty chart type falls back to the generic localized chart label; otherwise
     * ChartTypeTranslator maps the bean's type string.
     */
    @Override
    public WidgetMetaInfo visit(VanChartWidgetBean chartWidgetBean) {
        ChartWidgetMetaInfo chartWidgetMetaInfo = new ChartWidgetMetaInfo();
        String chartType = chartWidgetBean.getChartType();
        if (chartType == null || chartType.isEmpty()) {
            chartWidgetMetaInfo.setChartType(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Widget_Meta_Data_Chart_Widget"));
        } else {
            chartWidgetMetaInfo.setChartType(ChartTypeTranslator.convertChartType(chartType));
        }
        transformChartWidgetBean(chartWidgetBean, chartWidgetMetaInfo);
        return chartWidgetMetaInfo;
    }


    /**
     * Detail widgets can be passed to transformChartWidgetBean, which takes a TableWidgetBean, so
     * they follow the same field and value extraction.
     */
    @Override
    public WidgetMetaInfo visit(DetailWidgetBean detailWidgetBean) {
        ChartWidgetMetaInfo chartWidgetMetaInfo = new ChartWidgetMetaInfo();
        chartWidgetMetaInfo.setChartType(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Widget_Meta_Data_Detail_Widget"));
        transformChartWidgetBean(detailWidgetBean, chartWidgetMetaInfo);
        return chartWidgetMetaInfo;
    }

    /**
     * Cross tables likewise go through the TableWidgetBean-based chart transform, with only the
     * localized type label differing.
     */
    @Override
    public WidgetMetaInfo visit(CrossTableBean crossTableBean) {
        ChartWidgetMetaInfo chartWidgetMetaInfo = new ChartWidgetMetaInfo();
        chartWidgetMetaInfo.setChartType(ProviderFactory.INSTANCE.getInternationalProvider().getLocalText("Widget_Meta_Data_Cross_Widget"));
        transformChartWidgetBean(crossTableBean, chartWidgetMetaInfo);
        return chartWidgetMetaInfo;
    }

    /**
     * String controls become DIMENSION filters; values are attached only when a string control
     * preview result exists for this wid.
     */
    @Override
    public WidgetMetaInfo visit(StringControlWidgetBean stringControlWidgetBean) {
        return transferStringWidgetBean(stringControlWidgetBean);
    }

    /**
     * Sliders become METRIC filters with field names only and no values.
     */
    @Override
    public WidgetMetaInfo visit(SingleSliderWidgetBean singleSliderWidgetBean) {
        return transformMetricFilter(singleSliderWidgetBean);
    }

    /**
     * Year controls become DATE filters; the range flag stays false because only the two interval
     * types count as ranges.
     */
    @Override
    public WidgetMetaInfo visit(YearControlBean yearControlBean) {
        return transformTimeControlMetaInfo(yearControlBean);
    }

    @Override
    public WidgetMetaInfo visit(MonthControlBean monthControlBean) {
        return transformTimeControlMetaInfo(monthControlBean);
    }

    @Override
    public WidgetMetaInfo visit(QuarterControlWidgetBean quarterControlWidgetBean) {
        return transformTimeControlMetaInfo(quarterControlWidgetBean);
    }

    /**
     * Tree widgets are named explicitly in transferStringWidgetBean's type check, so they produce
     * a DIMENSION filter.
     */
    @Override
    public WidgetMetaInfo visit(TreeWidgetBean treeWidgetBean) {
        return transferStringWidgetBean(treeWidgetBean);
    }

    /**
     * A single date control is a non-range DATE filter.
     */
    @Override
    public WidgetMetaInfo visit(DateControlBean dateControlBean) {
        return transformTimeControlMetaInfo(dateControlBean);
    }

    /**
     * Date intervals are one of the two types isRangeWidget flags, so the resulting DATE filter
     * has range set to true.
     */
    @Override
    public WidgetMetaInfo visit(DateIntervalControlBean dateIntervalControlBean) {
        return transformTimeControlMetaInfo(dateIntervalControlBean);
    }

    /**
     * Date pane controls give a non-range DATE filter.
     */
    @Override
    public WidgetMetaInfo visit(DatePaneControlBean datePaneControlBean) {
        return transformTimeControlMetaInfo(datePaneControlBean);
    }

    /**
     * Year-month intervals are the other range type, so range is true.
     */
    @Override
    public WidgetMetaInfo visit(YearMonthIntervalWidgetBean yearMonthIntervalWidgetBean) {
        return transformTimeControlMetaInfo(yearMonthIntervalWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(ListLabelWidgetBean listLabelWidgetBean) {
        return transferStringWidgetBean(listLabelWidgetBean);
    }

    /**
     * Tree label widgets are also named explicitly in transferStringWidgetBean's type check.
     */
    @Override
    public WidgetMetaInfo visit(TreeLabelWidgetBean listLabelWidgetBean) {
        return transferStringWidgetBean(listLabelWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(TreeListBean treeListBean) {
        return transferStringWidgetBean(treeListBean);
    }

    @Override
    public WidgetMetaInfo visit(StringListControlWidgetBean bean) {
        return transferStringWidgetBean(bean);
    }


    /**
     * Number widgets become METRIC filters.
     */
    @Override
    public WidgetMetaInfo visit(NumberWidgetBean numberWidgetBean) {
        return transformMetricFilter(numberWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(NumberControlWidgetBean numberControlWidgetBean) {
        return transformMetricFilter(numberControlWidgetBean);
    }

    /**
     * Filter, query, reset, clear, image, web, Excel report, combine, freeze and custom widgets
     * all return the superclass's visit result unchanged.
     */
    @Override
    public WidgetMetaInfo visit(FilterWidgetBean numberWidgetBean) {
        return super.visit(numberWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(QueryWidgetBean queryWidgetBean) {
        return super.visit(queryWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(ResetWidgetBean resetWidgetBean) {
        return super.visit(resetWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(ClearWidgetBean clearWidgetBean) {
        return super.visit(clearWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(ImageWidgetBean imageWidgetBean) {
        return super.visit(imageWidgetBean);
    }

    /**
     * Content widgets keep only their text, with HTML tags stripped from both the name and the
     * content; the id is the raw wid, not the mapped report id.
     */
    @Override
    public WidgetMetaInfo visit(ContentWidgetBean contentWidgetBean) {
        TextWidgetMetaInfo textWidgetMetaInfo = new TextWidgetMetaInfo();
        textWidgetMetaInfo.setId(contentWidgetBean.getWid());
        textWidgetMetaInfo.setName(transformWidgetName(contentWidgetBean.getName()));
        String content = DashboardBIInfoHelper.removeHtmlTags(contentWidgetBean.getContent());
        textWidgetMetaInfo.setText(content);
        return textWidgetMetaInfo;
    }

    @Override
    public WidgetMetaInfo visit(WebWidgetBean webWidgetBean) {
        return super.visit(webWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(ExcelReportWidgetBean widgetBean) {
        return super.visit(widgetBean);
    }

    /**
     * Each tab gives its display name plus the keys of its widget map as associated widget ids, in
     * that map's iteration order. The tabs list and each tab's widget map are dereferenced without
     * null checks.
     */
    @Override
    public WidgetMetaInfo visit(MultiTabWidgetBean multiTabWidgetBean) {
        TabWidgetMetaInfo tabWidgetMetaInfo = new TabWidgetMetaInfo();
        tabWidgetMetaInfo.setId(multiTabWidgetBean.getWid());
        tabWidgetMetaInfo.setName(transformWidgetName(multiTabWidgetBean.getName()));
        List<WidgetTabBean> tabs = multiTabWidgetBean.getTabs();
        List<TabWidgetMetaInfo.TabInfo> tabInfoList = tabs.stream().map(
                tab -> {
                    TabWidgetMetaInfo.TabInfo tabInfo = new TabWidgetMetaInfo.TabInfo();
                    tabInfo.setTabName(tab.getShowName());
                    Set<String> widgetIds = tab.getWidgets().keySet();
                    tabInfo.setAssociatedWidgetIdList(new ArrayList<>(widgetIds));
                    return tabInfo;
                }
        ).collect(Collectors.toList());
        tabWidgetMetaInfo.setTabInfoList(tabInfoList);
        return tabWidgetMetaInfo;
    }

    @Override
    public WidgetMetaInfo visit(CombineWidgetBean combineWidgetBean) {
        return super.visit(combineWidgetBean);
    }

    /**
     * Time groups become DATE filters with range false.
     */
    @Override
    public WidgetMetaInfo visit(TimeGroupBean timeGroupBean) {
        return transformTimeControlMetaInfo(timeGroupBean);
    }

    /**
     * String groups go through the same DIMENSION filter path as other string controls.
     */
    @Override
    public WidgetMetaInfo visit(StringGroupBean stringGroupBean) {
        return transferStringWidgetBean(stringGroupBean);
    }

    @Override
    public WidgetMetaInfo visit(FreezeWidgetBean freezeWidgetBean) {
        return super.visit(freezeWidgetBean);
    }

    @Override
    public WidgetMetaInfo visit(CustomWidgetBean customWidgetBean) {
        return super.visit(customWidgetBean);
    }

    /**
     * Fills the chart meta: one FieldMetaInfo per view field, the mapped id, the HTML-stripped
     * name and the configured comment.
     */
    private void transformChartWidgetBean(final TableWidgetBean tableWidgetBean, final ChartWidgetMetaInfo widgetMetaInfo) {
        Map<String, WidgetDimensionBean> dimensions = tableWidgetBean.getDimensions();
        // Null when nothing was calculated for this widget; the loop then records field names and
        // types but no values.
        BIResult biResult = realWidgetIdToResult.get(tableWidgetBean.getWid());
        WidgetView view = tableWidgetBean.getView();
        // Field order here becomes the order of fieldMetas: row dimensions, then columns, then
        // other view entries.
        List<WidgetDimensionBean> widgetDimensionBeans = getViewDimensionIds(view, dimensions);
        List<FieldMetaInfo> fieldMetaInfos = new ArrayList<>();


        for (WidgetDimensionBean dimension : widgetDimensionBeans) {
            FieldMetaInfo fieldMetaInfo = new FieldMetaInfo();
            // DATE is checked before DIMENSION in getFieldType, so date fields never get values
            // below.
            FieldMetaInfo.FieldType fieldType = getFieldType(dimension);

            fieldMetaInfo.setFieldType(fieldType);
            // The alias from the widget's measures takes precedence over the raw dimension name.
            String displayName = getDisplayName(tableWidgetBean, dimension);
            fieldMetaInfo.setFieldName(displayName);
            fieldMetaInfos.add(fieldMetaInfo);

            // Only DIMENSION fields with a result get values; DATE and METRIC fields keep values
            // unset.
            if (biResult != null && fieldType == FieldMetaInfo.FieldType.DIMENSION) {
                // The chart data is rebuilt inside the loop, once for each dimension field, from
                // the same result and bean, always with Locale.CHINA.
                ChartDataBean chartDataBean = ConversationContext.getBean(ConversationCalculationService.class).getChartDataBean(biResult, tableWidgetBean, Locale.CHINA);
                // May be null when the dimension's name is not a column of the chart data, or when
                // the column is empty; setValues then receives null.
                List<Object> fieldValues = getDistinctFieldValues(dimension, chartDataBean);
                fieldMetaInfo.setValues(fieldValues);
            }
        }
        widgetMetaInfo.setFieldMetas(fieldMetaInfos);
        // Uses the mapped report widget id when present, otherwise the wid.
        widgetMetaInfo.setId(realWidgetIdToReportWidgetId.getOrDefault(tableWidgetBean.getWid(), tableWidgetBean.getWid()));
        widgetMetaInfo.setName(transformWidgetName(tableWidgetBean.getName()));
        // Runs last; it only sets the comment and logs an error if the widget is not configured.
        setComment(tableWidgetBean, widgetMetaInfo);
    }

    /**
     * Starts from the dimension name and looks for the first measure whose id equals the
     * dimension's fieldId. It then takes the first group value in map order and uses its display
     * name when non-empty. Otherwise it uses the first calculation entry with a non-empty display
     * name. For example, a group value with an empty name and a calculation named "Growth" yields
     * "Growth"; with no matching measure the dimension name is kept.
     */
    private static String getDisplayName(TableWidgetBean tableWidgetBean, WidgetDimensionBean dimension) {
        //维度名
        String displayName = dimension.getName();
        /**
         * 需要优先使用别名
         * 一些拖拽指标优先获取组别名
         * 一些普通字段优先获取维度的别名
         */
        Optional<WidgetMeasureBean> optionalWidgetMeasureBean = tableWidgetBean.getWidgetMeasures().stream().filter(widgetMeasureBean -> StringUtils.equals(widgetMeasureBean.getId(), dimension.getFieldId())).findFirst();
        // No matching measure means the plain dimension name is returned.
        if (optionalWidgetMeasureBean.isPresent()) {
            // Only the first group value is examined, so with several groups the result depends on
            // the map's iteration order.
            Optional<FieldGroupMeasuresValue> optionalFieldGroupMeasuresValue = optionalWidgetMeasureBean.map(WidgetMeasureBean::getGroup).map(Map::values).flatMap(value -> value.stream().findFirst());
            if (optionalFieldGroupMeasuresValue.isPresent()) {
                FieldGroupMeasuresValue fieldGroupMeasuresValue = optionalFieldGroupMeasuresValue.get();
                String dimensionDisplayName = fieldGroupMeasuresValue.getDisplayName();
                if (StringUtils.isNotEmpty(dimensionDisplayName)) {
                    displayName = dimensionDisplayName;
                } else {
                    // A null calculation map is treated as empty, leaving the dimension name in
                    // place.
                    Optional<FieldGroupMeasuresValue> calMeasureValue = Optional.of(fieldGroupMeasuresValue)
                            .map(FieldGroupMeasuresValue::getCal)
                            .map(Map::values)
                            .orElse(Collections.emptyList())
                            .stream()
                            .filter(v -> StringUtils.isNotEmpty(v.getDisplayName()))
                            .findFirst();
                    if (calMeasureValue.isPresent()) {
                        displayName = calMeasureValue.get().getDisplayName();
                    }
                }
            }
        }
        return displayName;
    }

    /**
     * Reads the comment from the widget's configured index; when the widget id is not found, it
     * logs an error and leaves the comment unset.
     */
    private static void setComment(TableWidgetBean tableWidgetBean, ChartWidgetMetaInfo widgetMetaInfo) {
        String widgetId = tableWidgetBean.getWid();
        Optional<WidgetBO> widgetBOOptional = CommonConfBOManager.getBundle().widgets().widgetFromId(widgetId);
        if (!widgetBOOptional.isPresent()) {
            FineLoggerFactory.getLogger().error("[FineMetaInfoTransformer]widgetId:" + widgetId + " not found");
        } else {
            WidgetBO widgetBO = widgetBOOptional.get();
            String comment = widgetBO.getIndex().getComment();
            widgetMetaInfo.setComment(comment);
        }
    }

    /**
     * Returns the dimension beans themselves, not ids, taken from the view's dimension, cols and
     * views lists in that order. Ids missing from the map are skipped and repeated ids are
     * repeated. For example, dimension [a], cols [] and views [m, x] with x absent give [a, m].
     */
    @NotNull
    private static List<WidgetDimensionBean> getViewDimensionIds(WidgetView view, Map<String, WidgetDimensionBean> dimensions) {
        List<WidgetDimensionBean> widgetDimensionBeans = new ArrayList<>();
        view.getDimension().stream().map(dimensions::get).filter(Objects::nonNull).forEach(widgetDimensionBeans::add);
        view.getCols().stream().map(dimensions::get).filter(Objects::nonNull).forEach(widgetDimensionBeans::add);
        view.getViews().stream().map(dimensions::get).filter(Objects::nonNull).forEach(widgetDimensionBeans::add);
        return widgetDimensionBeans;
    }

    /**
     * Classifies a field as DATE if WidgetDimensionUtils sees a date, else DIMENSION if it sees a
     * dimension, and METRIC in every other case.
     */
    private static FieldMetaInfo.@NotNull FieldType getFieldType(WidgetDimensionBean dimension) {
        FieldMetaInfo.FieldType fieldType;
        if (WidgetDimensionUtils.isDate(dimension)) {
            fieldType = FieldMetaInfo.FieldType.DATE;
        } else if (WidgetDimensionUtils.isDimension(dimension)) {
            fieldType = FieldMetaInfo.FieldType.DIMENSION;
        } else {
            fieldType = FieldMetaInfo.FieldType.METRIC;
        }
        return fieldType;
    }

    /**
     * Finds the column whose field name equals the dimension's raw name (not its alias) and
     * returns that column's values. Nulls are dropped and the rest converted to strings,
     * deduplicated in first-seen order, so [East, null, West, East] gives [East, West]. Returns
     * null when the name is absent or the column is null or empty.
     */
    private List<Object> getDistinctFieldValues(WidgetDimensionBean dimension, ChartDataBean chartDataBean) {
        String fieldName = dimension.getName();
        int index = chartDataBean.getFieldNames().indexOf(fieldName);
        if (index >= 0) {
            List<Object> objects = chartDataBean.getFieldData().get(index);

            if (objects != null && !objects.isEmpty()) {
                return objects.stream().filter(Objects::nonNull).map(Object::toString).distinct().collect(Collectors.toList());
            }
        }
        return null;
    }


    /**
     * Builds a DATE filter whose field names are every dimension name in map order; the range flag
     * distinguishes interval controls.
     */
    @NotNull
    private static FilterWidgetMetaInfo transformTimeControlMetaInfo(AbstractTimeControlBean<?> timeControlBean) {
        FilterWidgetMetaInfo filterWidgetMetaInfo = new FilterWidgetMetaInfo();
        Map<String, WidgetDimensionBean> dimensions = timeControlBean.getDimensions();
        List<String> dimensionNames = transformDimensionNamesFromDimensions(dimensions);
        filterWidgetMetaInfo.setId(timeControlBean.getWid());
        filterWidgetMetaInfo.setName(transformWidgetName(timeControlBean.getName()));
        filterWidgetMetaInfo.setRange(isRangeWidget(timeControlBean));
        filterWidgetMetaInfo.setFieldNames(dimensionNames);
        filterWidgetMetaInfo.setFilterDataType(FilterWidgetMetaInfo.FilterDataType.DATE);
        return filterWidgetMetaInfo;
    }

    private static boolean isRangeWidget(AbstractTimeControlBean<?> timeControlBean) {
        return timeControlBean instanceof DateIntervalControlBean || timeControlBean instanceof YearMonthIntervalWidgetBean;
    }

    /**
     * Builds a DIMENSION filter only for string beans, tree widgets and tree label widgets,
     * returning null for any other bean. Values come from reloadAllValuesIfNecessary, which
     * receives the preview result, the optional authority and the value limit, and are set only
     * when the returned list is non-empty.
     */
    @Nullable
    private FilterWidgetMetaInfo transferStringWidgetBean(AbstractControlWidgetBean controlWidgetBean) {
        if (controlWidgetBean instanceof AbstractStringWidgetBean || controlWidgetBean instanceof TreeWidgetBean || controlWidgetBean instanceof TreeLabelWidgetBean) {
            FilterWidgetMetaInfo filterWidgetMetaInfo = new FilterWidgetMetaInfo();
            filterWidgetMetaInfo.setName(transformWidgetName(controlWidgetBean.getName()));
            filterWidgetMetaInfo.setId(controlWidgetBean.getWid());
            List<String> dimensionNames = transformDimensionNamesFromDimensions(controlWidgetBean.getDimensions());
            filterWidgetMetaInfo.setFieldNames(dimensionNames);
            filterWidgetMetaInfo.setFilterDataType(FilterWidgetMetaInfo.FilterDataType.DIMENSION);
            BIResult biResult = realWidgetIdToResult.get(controlWidgetBean.getWid());
            // Any other result type, or no result at all, leaves the filter without values.
            if (biResult instanceof StringControlPreviewResult) {
                List<Object> allValues = StringControlPreviewFetchUtil.reloadAllValuesIfNecessary(
                        controlWidgetBean,
                        (StringControlPreviewResult) biResult,
                        userAuthority,
                        STRING_CONTROL_MAX_VALUES,
                        "[ReportWidgetMetaInfoTransformer]"
                );
                if (!allValues.isEmpty()) {
                    filterWidgetMetaInfo.setValues(allValues);
                }
            }
            return filterWidgetMetaInfo;
        }
        return null;
    }


    /**
     * Builds a METRIC filter for the three numeric control types and returns null for any other
     * bean. It lists dimension names in map order, sets no values, and uses the bean's name as is
     * rather than through transformWidgetName.
     */
    @Nullable
    private static FilterWidgetMetaInfo transformMetricFilter(AbstractControlWidgetBean numberControlWidgetBean) {
        if (numberControlWidgetBean instanceof NumberWidgetBean || numberControlWidgetBean instanceof NumberControlWidgetBean || numberControlWidgetBean instanceof SingleSliderWidgetBean) {
            FilterWidgetMetaInfo filterWidgetMetaInfo = new FilterWidgetMetaInfo();
            filterWidgetMetaInfo.setFilterDataType(FilterWidgetMetaInfo.FilterDataType.METRIC);
            Map<String, WidgetDimensionBean> dimensions = numberControlWidgetBean.getDimensions();
            List<String> dimensionNames = dimensions.values().stream().map(WidgetDimensionBean::getName).collect(Collectors.toList());

            filterWidgetMetaInfo.setFieldNames(dimensionNames);
            filterWidgetMetaInfo.setId(numberControlWidgetBean.getWid());
            filterWidgetMetaInfo.setName(numberControlWidgetBean.getName());
            return filterWidgetMetaInfo;
        }
        return null;
    }


    /**
     * Every text and tab name, and each chart name, passes through here to drop HTML tags.
     */
    @NotNull
    private static String transformWidgetName(String name) {
        return DashboardBIInfoHelper.removeHtmlTags(name);
    }

    /**
     * Names follow the map's iteration order; duplicates are kept.
     */
    @NotNull
    private static List<String> transformDimensionNamesFromDimensions(Map<String, WidgetDimensionBean> dimensions) {
        return dimensions.values().stream().map(WidgetDimensionBean::getName).collect(Collectors.toList());
    }
}
