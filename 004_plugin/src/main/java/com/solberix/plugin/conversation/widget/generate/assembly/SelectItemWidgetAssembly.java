/*
 * Applies one selected field, the item of a SelectItem behaviour, to the dashboard widget held by
 * the generation context, editing the TableWidgetBean in place. assemble drives the pass: it
 * places the item id in the widget's view, builds per-item chart attributes for metrics, applies
 * fixed style, bounds and adaptive settings, registers a dimension bean and widget measure for the
 * field, records the field in the save extra info, then hands off to a KPI, pie or axis-chart
 * routine. Those routines depend on the earlier steps, since they read the chart attribute and
 * dimension entries stored under the item id. makeHTMLByField, helped by getFirstLine, builds the
 * KPI text markup and is public and static so it needs no instance.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.chart.TemplateChartStyleBean;
import com.solberix.dashboard.api.bean.widget.chart.TemplateStyleBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.geom.IntervalAttr;
import com.solberix.dashboard.api.bean.widget.geom.LineAttr;
import com.solberix.dashboard.api.bean.widget.geom.PieAttr;
import com.solberix.dashboard.api.bean.widget.geom.PointAttr;
import com.solberix.dashboard.api.bean.widget.geom.TextAndWordCloudAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.color.ColorAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.granularity.GranularityAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.label.LabelAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.line.connect.LineConnectAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.PieSizeAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.SizeAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.symbol.SymbolAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.text.TextAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.tooltip.TooltipAttr;
import com.solberix.dashboard.api.bean.widget.query.MeasureSimpleBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.setting.style.AdaptiveBean;
import com.solberix.dashboard.api.bean.widget.setting.style.ChartStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.style.LegendStyleBean;
import com.solberix.dashboard.api.bean.widget.style.ChartBoundsBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.WidgetSettingsBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.bi.widget.Dimension;
import com.solberix.plugin.conversation.model.bi.widget.Item;
import com.solberix.plugin.conversation.model.bi.widget.Metric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.model.intent.TimeUnit;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.third.org.apache.commons.lang3.StringEscapeUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 根据选中的字段更新组件
 *
 */
@AutoBind
public class SelectItemWidgetAssembly implements BehaviourWidgetAssembly<SelectItem> {

    /**
     * Does nothing when the context has no current item. Otherwise SchemaUtil.isMetricOrCalculate
     * on the field type gives isMetric, which chooses views versus dimension placement and whether
     * chart attributes are built. A SetAlias among the behaviour's analysis behaviours supplies
     * the alias; with several, findAny may return any of them, and with none the alias stays null.
     * The dimension bean is stored under the item id before the chart-type routines run, because
     * the pie and KPI routines look it up by that id and throw when it is missing.
     */
    @Override
    public void assemble(WidgetGenerationContext context, SelectItem behaviour, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        String itemId = currentItemContext.getCurrentItemId();
        TableWidgetBean currentWidget = context.getWidget();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        boolean isMetric = SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType());
        List<AnalysisBehaviour> analysisBehaviours = behaviour.getAnalysisBehaviours();
        Optional<AnalysisBehaviour> setAliasOptional = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof SetAlias).findAny();
        String alias = null;
        if (setAliasOptional.isPresent()) {
            SetAlias setAlias = (SetAlias) setAliasOptional.get();
            alias = setAlias.getAlias();
        }
        // view, dimension
        setView(currentWidget, isMetric, itemId, chartType);
        // page
        currentWidget.setPage(-1);
        // 度量的特殊部分
        if (isMetric) {
            // 创建chartAttr
            setChartAttr(currentWidget, itemId, chartType);
        }

        // 这几个是所有组件都会变动的地方
        setTemplateStyle(currentWidget);
        // Bounds are skipped for group and detail tables, while the adaptive chart style is
        // replaced for every chart type.
        setChartBounds(currentWidget, chartType);
        setChartStyle(currentWidget);

        // 设置下表名
        if (!SchemaUtil.isDCField(tableFieldInfo.getType())) {
            // Fields for which SchemaUtil.isDCField is true keep the widget's table name; every
            // other field has it set from the context.
            WidgetGeneratorUtils.setTableName(currentWidget, context, tableFieldInfo);
        }

        // 创建dimensionBean
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(itemId, tableFieldInfo);
        // Putting under itemId replaces any earlier dimension bean stored with the same id.
        dimensions.put(itemId, widgetDimensionBean);
        // 创建 widget measure
        setWidgetMeasures(currentWidget, tableFieldInfo, widgetDimensionBean);
        // 记录组件使用的字段、指标等信息
        WidgetSaveExtraInfoBean saveExtraInfo = currentWidget.getSaveExtraInfo();
        WidgetGeneratorUtils.setWidgetExtraInfo(context, saveExtraInfo, tableFieldInfo);

        // 不同类型的组件要做的事情
        if (chartType == ChartType.KPI) {
            // KPI组件
            processKPIWidgetBean(context, behaviour, currentWidget, itemId, tableFieldInfo, alias);
        } else if (chartType == ChartType.PIE) {
            // 饼图
            processPieWidgetBean(context.getCurrentIntention(), currentWidget, isMetric, itemId, tableFieldInfo);
        } else if (WidgetGeneratorUtils.isAxisBasedChart(chartType)) {
            // The engine type is looked up by the field's id and falls back to the literal
            // "spider" when the context has none; it is used to build the metric-name dimension
            // for axis charts.
            TableFieldInfo currentItemTableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
            Optional<String> engineTypeByFieldId = context.getEngineTypeByFieldId(currentItemTableFieldInfo.getId());
            String engineType = engineTypeByFieldId.orElse("spider");
            processAxisBasedWidgetBean(currentWidget, isMetric, itemId, engineType);
        }
    }

    /**
     * 设置指标或者维度的显示区域
     *
     * @param isMetric   是否为指标
     * @param dimensionId 这一个 colItem 的 id
     * @param chartType  图表类型
     */
    private void setView(TableWidgetBean currentWidget, boolean isMetric, String dimensionId,
                         ChartType chartType) {
        // KPI and pie charts leave the view untouched, and a detail table always lists the item as
        // a dimension, even a metric; every other chart type puts metrics in views and other
        // fields in dimension. Example: a metric on SERIES_COLUMN goes to getViews(), while the
        // same metric on DETAIL_TABLE goes to getDimension().
        switch (chartType) {
            case KPI:
            case PIE:
                return;
            case DETAIL_TABLE:
                currentWidget.getView().getDimension().add(dimensionId);
                return;
            default:
        }
        if (isMetric) {
            currentWidget.getView().getViews().add(dimensionId);
        } else {
            currentWidget.getView().getDimension().add(dimensionId);
        }
    }

    /**
     * 分组表需要设置 view
     *
     * @param chartType 图表类型
     * @return 是否需要设置view
     */
    private static boolean needSettingView(ChartType chartType) {
        // True only for GROUP_TABLE; every other chart type gives false.
        return chartType == ChartType.GROUP_TABLE;
    }

    /**
     * 为指标创建 chartAttr，key 为 itemId；另有一个固定 key 为 entire 的整体属性
     *
     * @param currentWidget  组件
     * @param dimensionId    itemId
     * @param chartType      图表类型
     */
    private void setChartAttr(TableWidgetBean currentWidget, String dimensionId, ChartType chartType) {
        // Only line, column and point charts get attributes here. Each creates a shared "entire"
        // entry of the matching attribute class only when none exists, then always writes a fresh
        // per-item attribute under dimensionId, replacing any earlier one. Other chart types add
        // nothing, yet an "entire" entry already present is still adjusted at the end.
        Map<String, GeomAttr> chartAttr = currentWidget.getSettings().getChartAttr();
        if (chartType == ChartType.SERIES_LINE || chartType == ChartType.SLICE_LINE) {
            if (!chartAttr.containsKey("entire")) {
                LineAttr entireLineAttr = new LineAttr();
                entireLineAttr.setLineConnect(new LineConnectAttr());
                entireLineAttr.setDimensionId("entire");
                chartAttr.put("entire", entireLineAttr);
            }
            // 线图
            LineAttr lineAttr = new LineAttr();
            // The per-item line attribute gets new connect, label, tooltip, granularity, colour
            // and size objects, so processAxisBasedWidgetBean later finds non-null colour and
            // label attributes on it.
            lineAttr.setLineConnect(new LineConnectAttr());
            lineAttr.setLabel(new LabelAttr());

            lineAttr.setTooltip(new TooltipAttr());
            lineAttr.setGranularity(new GranularityAttr());
            lineAttr.setDimensionId(dimensionId);
            ColorAttr color = new ColorAttr();
            lineAttr.setColor(color);

            lineAttr.setSize(new SizeAttr());
            chartAttr.put(dimensionId, lineAttr);
        } else if (chartType == ChartType.SERIES_COLUMN || chartType == ChartType.SLICE_COLUMN) {
            // 柱图
            if (!chartAttr.containsKey("entire")) {
                IntervalAttr entireAttr = new IntervalAttr();
                entireAttr.setDimensionId("entire");
                chartAttr.put("entire", entireAttr);
            }
            // Like the line case, the column attribute is given its own colour and label objects
            // that the axis-chart step reads.
            IntervalAttr intervalAttr = new IntervalAttr();
            intervalAttr.setTooltip(new TooltipAttr());
            intervalAttr.setGranularity(new GranularityAttr());
            intervalAttr.setLabel(new LabelAttr());
            intervalAttr.setDimensionId(dimensionId);
            intervalAttr.setSize(new SizeAttr());
            intervalAttr.setColor(new ColorAttr());
            chartAttr.put(dimensionId, intervalAttr);
        }  else if (chartType == ChartType.POINT) {
            // 点图
            if (!chartAttr.containsKey("entire")) {
                PointAttr entireAttr = new PointAttr();
                entireAttr.setDimensionId("entire");
                chartAttr.put("entire", entireAttr);
            }
            // The point attribute additionally carries a SymbolAttr, which the line and column
            // attributes do not set.
            PointAttr pointAttr = new PointAttr();
            pointAttr.setDimensionId(dimensionId);
            pointAttr.setSize(new SizeAttr());
            ColorAttr color = new ColorAttr();
            pointAttr.setColor(color);
            pointAttr.setLabel(new LabelAttr());
            pointAttr.setGranularity(new GranularityAttr());
            pointAttr.setTooltip(new TooltipAttr());
            pointAttr.setSymbol(new SymbolAttr());
            chartAttr.put(dimensionId, pointAttr);
        }

        // This step runs for whatever attribute class the "entire" entry has and reuses its
        // existing SizeAttr when set, so only the interval width (30.0) and last slider position
        // (-1.0) are overwritten and its other size settings survive.
        if (chartAttr.containsKey("entire")) {
            // 无论是什么样的图表，只要包含 entire 键，都需要设置 entire 的 sizeAttr
            GeomAttr entire = chartAttr.get("entire");
            SizeAttr sizeAttr = entire.getSize() == null ? new SizeAttr() : entire.getSize();
            sizeAttr.setIntervalWidth(30.0);
            sizeAttr.setLastSliderPosition(-1.0);
            entire.setSize(sizeAttr);
        }
    }

    /**
     * 设置图表边界的高度和宽度，表格类组件不设置
     *
     * @param chartType 图表类型
     */
    private void setChartBounds(TableWidgetBean currentWidget, ChartType chartType) {
        // Group and detail tables keep their bounds; every other chart type gets a new
        // ChartBoundsBean with height 702 and width 495, replacing any previous bounds.
        if (chartType != ChartType.GROUP_TABLE && chartType != ChartType.DETAIL_TABLE) {
            ChartBoundsBean chartBounds = new ChartBoundsBean();
            chartBounds.setHeight(702);
            chartBounds.setWidth(495);
            currentWidget.setChartBounds(chartBounds);
        }
    }

    private void setChartStyle(TableWidgetBean currentWidget) {
        // Overwrites the adaptive setting with type "standard" on every call, whatever the chart
        // type.
        AdaptiveBean adaptive = new AdaptiveBean();
        adaptive.setType("standard");
        currentWidget.getSettings().getChartStyle().setAdaptive(adaptive);
    }

    /**
     * 组件还没有模板样式时，设置默认的图表配色
     */
    private void setTemplateStyle(TableWidgetBean currentWidget) {
        // The default style is built each time but stored only when the widget has no template
        // style, so an existing template style, including its chart colours, is kept.
        TemplateChartStyleBean templateChartStyleBean = new TemplateChartStyleBean();
        templateChartStyleBean.setChartColor(WidgetGeneratorUtils.CHART_COLOR);
        TemplateStyleBean templateStyle = new TemplateStyleBean();
        templateStyle.setChart(templateChartStyleBean);
        if (currentWidget.getTemplateStyle() == null) {
            currentWidget.setTemplateStyle(templateStyle);
        }
    }

    /**
     * Adds at most one widget measure per field id, the first check comparing against
     * tableFieldInfo's id. The branches are tried in order, so a type matching several SchemaUtil
     * checks takes the first one; a type matching none adds nothing.
     */
    private static void setWidgetMeasures(TableWidgetBean currentWidget, TableFieldInfo tableFieldInfo, WidgetDimensionBean widgetDimensionBean) {
        // 同一字段在widget.widgetMeasures中只添加一次
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean1 -> Objects.equals(widgetMeasureBean1.getId(), tableFieldInfo.getId())).findFirst();
        if (optionalWidgetMeasureBean.isPresent()) {
            return;
        }
        if (SchemaUtil.isDimension(tableFieldInfo.getType())) {
            WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
            // Dimension fields get three group entries, each a separate value from
            // buildDefaultFieldGroupMeasuresValue.
            group.put("group_11", WidgetGeneratorUtils.buildDefaultFieldGroupMeasuresValue());
            group.put("group_22", WidgetGeneratorUtils.buildDefaultFieldGroupMeasuresValue());
            group.put("group_23", WidgetGeneratorUtils.buildDefaultFieldGroupMeasuresValue());
            widgetMeasureBean.setGroup(group);
            widgetMeasures.add(widgetMeasureBean);
        } else if (SchemaUtil.isDate(tableFieldInfo.getType())) {
            WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
            widgetMeasureBean.setGroup(group);
            widgetMeasures.add(widgetMeasureBean);
        } else if (SchemaUtil.isCounter(tableFieldInfo.getType())) {
            // 计数字段按其来源字段id添加，已存在则不再添加
            if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                group.put("counterDep_" + widgetDimensionBean.getCounterDep(), new FieldGroupMeasuresValue());
                widgetMeasureBean.setGroup(group);
                widgetMeasures.add(widgetMeasureBean);
            }
        } else if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())) {
            WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            widgetMeasureBean.setGroup(new HashMap<>());
            widgetMeasures.add(widgetMeasureBean);
        }
    }

    /**
     * 处理饼图的情况
     *
     * @param currentIntention 当前意图
     * @param isMetric         是否为指标
     * @param dimensionId      itemId
     * @param currentField     这一组件对应的字段
     */
    private static void processPieWidgetBean(Intention currentIntention, TableWidgetBean currentWidget, boolean isMetric, String dimensionId, TableFieldInfo currentField) {
        // 为PieAttr设置pieAngle，color，label
        WidgetSettingsBean settings = currentWidget.getSettings();
        // Only a PieAttr under "graphic" is edited; with any other attribute or none there, this
        // block is skipped and only the "entire" radius below is applied.
        GeomAttr graphic = settings.getChartAttr().get("graphic");
        if ((graphic instanceof PieAttr)) {
            PieAttr pieAttr = (PieAttr) graphic;
            // 设置外侧标签内容：在label的dimensionId中添加组件
            LabelAttr labelAttr = pieAttr.getLabel();
            List<String> labelAttrDimensionIds = labelAttr.getDimensionIds();
            // 设置label可用
            labelAttr.setLabelValid(true);
            // 默认不展示指标占比
            labelAttr.setShowMeasureSum(false);
            // 设置pieAngle，color
            if (isMetric) {
                // A metric fills the pie angle when the angle is empty; once it holds a field,
                // further metrics are shown through the label. Example: metric A goes to the
                // angle, then a second metric B goes to the label list.
                List<String> angleDimensionIds = pieAttr.getPieAngle().getDimensionIds();
                if (angleDimensionIds.isEmpty()) {
                    angleDimensionIds.add(dimensionId);
                } else {
                    // pie angle 已有字段时，交给 label
                    labelAttrDimensionIds.add(dimensionId);
                }

            } else {
                List<String> dimensionIds = pieAttr.getColor().getDimensionIds();
                // The dimension list is copied so that adding the time-unit dimensions leaves the
                // intention's own list unchanged. The field counts as a dimension of the intention
                // when some model's table_field equals the field's transfer name or its name.
                List<DimensionModel> dimensionList = new ArrayList<>(currentIntention.getDimension_list());
                List<TimeUnit> timeUnitList = currentIntention.getTime_unit_list();
                timeUnitList.stream().map(TimeUnit::getDimension).forEach(dimensionList::add);
                boolean isDimension = dimensionList
                        .stream().anyMatch(
                                dimensionModel -> StringUtils.equals(dimensionModel.getTable_field(), currentField.getTransferName())
                                        || StringUtils.equals(dimensionModel.getTable_field(), currentField.getName()));
                // Colour takes the field only when colour is still empty and the intention names
                // the field; otherwise it goes to the label.
                if (dimensionIds.isEmpty() && isDimension) {
                    dimensionIds.add(dimensionId);
                } else {
                    // 颜色已有字段，或意图的维度中不含当前字段时，把当前字段放到 label 里面
                    labelAttrDimensionIds.add(dimensionId);
                }
            }
            // label里面没有当前维度时，用新生成的id复制一份维度加入label
            if (!labelAttr.getDimensionIds().contains(dimensionId)) {
                // When the label's dimension ids, read again here, lack the item id, for example
                // after it went to the angle or colour, the label gets an entry under a random
                // UUID that addNewDimensionForLabel maps to the same dimension bean, so one field
                // appears in both places under distinct ids.
                String labelId = UUID.randomUUID().toString();
                addNewDimensionForLabel(currentWidget, dimensionId, labelId);
                labelAttrDimensionIds.add(labelId);
            }

            // 清空饼图的半径设置
            SizeAttr size = pieAttr.getSize();
            // Clears the graphic's pie radius; this assumes the graphic already has a SizeAttr,
            // whereas the "entire" branch below creates one when absent.
            size.setPieRadius(null);
        }
        // The "entire" pie attribute is filled lazily: size and pie radius objects are created
        // only when missing, then radius 40, inner radius ratio 0.65 and same-radius true are
        // written over any earlier values.
        GeomAttr entire = settings.getChartAttr().get("entire");
        if (entire instanceof PieAttr) {
            PieAttr pieAttr = (PieAttr) entire;
            SizeAttr size = pieAttr.getSize();
            if (size == null) {
                size = new SizeAttr();
                pieAttr.setSize(size);
            }
            PieSizeAttr pieRadius = size.getPieRadius();
            if (pieRadius == null) {
                pieRadius = new PieSizeAttr();
                size.setPieRadius(pieRadius);
            }
            pieRadius.setRadius(40D);
            pieRadius.setInnerRadiusRatio(0.65D);
            pieRadius.setSameRadius(true);
        }
    }

    /**
     * 以新的id复制一份已有的维度，供label使用
     *
     * @param dimensionId 维度id
     * @param labelId     label使用的新id
     */
    private static void addNewDimensionForLabel(TableWidgetBean currentWidget, String dimensionId, String labelId) {
        // Registers the existing dimension bean under labelId as well. The same bean object is
        // stored under both keys, so a change made through one id is seen through the other.
        // Throws IllegalArgumentException when dimensionId has no bean, which is why assemble
        // stores the bean before calling the pie or KPI routine.
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        WidgetDimensionBean widgetDimensionBean = dimensions.get(dimensionId);
        if (widgetDimensionBean == null) {
            throw new IllegalArgumentException("dimensionId: " + dimensionId + " not found in dimensions");
        }
        dimensions.put(labelId, widgetDimensionBean);
    }

    /**
     * 处理坐标轴类图表中的指标：颜色加入指标名称维度，标签加入指标本身
     *
     * @param isMetric     是否为指标
     * @param dimensionId itemId
     */
    private void processAxisBasedWidgetBean(TableWidgetBean currentWidget, boolean isMetric, String dimensionId, String engineType) {
        // Only metrics change anything here. The metric-name dimension built for the engine type
        // is added to the widget's dimensions under its own id; the chart attribute that
        // setChartAttr stored under dimensionId then gets that id in its colour list and the
        // item's own id in its label list. Non-metrics leave the widget unchanged.
        if (isMetric) {
            // 指标
            WidgetDimensionBean targetNameField = WidgetGeneratorUtils.buildTargetNameField(engineType);
            currentWidget.getDimensions().put(targetNameField.getId(), targetNameField);
            // 如果是指标，color中需要添加一个虚拟的维度是指标的名字
            ((GeomAttr) currentWidget.getSettings().getChartAttr().get(dimensionId)).getColor().getDimensionIds().add(targetNameField.getId());
            // 还需要将label的dimension_ids中添加下指标本身
            ((GeomAttr) currentWidget.getSettings().getChartAttr().get(dimensionId)).getLabel().getDimensionIds().add(dimensionId);
        }
    }

    /**
     * KPI组件
     * graphic：在text中追加字段并重新生成html内容，维度字段在color为空时加入一份新的维度
     * entire：text内容与graphic相同
     *
     * @param behaviour 选中字段的行为
     * @param alias         字段的别名
     */
    private static void processKPIWidgetBean(WidgetGenerationContext context,
                                             SelectItem behaviour, TableWidgetBean currentWidget,
                                             String dimensionId, TableFieldInfo tableFieldInfo,
                                             String alias) {
        // htmlContent starts empty, so when "graphic" is not a TextAndWordCloudAttr the "entire"
        // text below is set to an empty string.
        WidgetSettingsBean settings = currentWidget.getSettings();
        Map<String, GeomAttr> chartAttr = settings.getChartAttr();
        GeomAttr geomAttr = chartAttr.get("graphic");
        String htmlContent = "";
        if (geomAttr instanceof TextAndWordCloudAttr) {
            TextAndWordCloudAttr textAndWordCloudAttr = (TextAndWordCloudAttr) geomAttr;
            TextAttr text = textAndWordCloudAttr.getText();
            ColorAttr colorAttr = textAndWordCloudAttr.getColor();
            List<String> colorAttrDimensionIds = colorAttr.getDimensionIds();
            List<String> textDimensionIds = text.getDimensionIds();
            // A null text id list is replaced by a new list holding the item id; otherwise the id
            // is appended, so repeated selections stack ids in selection order.
            if (textDimensionIds == null) {
                textDimensionIds = new ArrayList<>();
                textDimensionIds.add(dimensionId);
                text.setDimensionIds(textDimensionIds);
            } else {
                textDimensionIds.add(dimensionId);
            }
            // Marks the text as not hand-modified, since its content is regenerated just below.
            text.setHasModified(false);
            String content = text.getContent();
            // 生成html并覆盖，指标与维度的样式类不同
            Item item = behaviour.getItem();
            // Only a Metric item gets the "metric" class; any other item, including one that is
            // neither Metric nor Dimension, gets "dimension", which decides where makeHTMLByField
            // inserts the new paragraphs.
            final String type = item instanceof Metric ? "metric" : "dimension";
            htmlContent = makeHTMLByField(content, tableFieldInfo, dimensionId, alias, type);
            
            text.setContent(htmlContent);
            // label
            if (colorAttr.getDimensionIds().isEmpty()) {
                // A colour entry is added only when colour is empty, the item is a Dimension and
                // IntentionClassifierHelper.existRank reports no rank in the current intention; it
                // uses a random UUID mapped to the same dimension bean.
                if (item instanceof Dimension) {
                    // 如果是维度
                    if (!IntentionClassifierHelper.existRank(context.getCurrentIntention())) {
                        String labelId = UUID.randomUUID().toString();
                        addNewDimensionForLabel(currentWidget, dimensionId, labelId);
                        colorAttrDimensionIds.add(labelId);
                    }
                }
            }
        }

        GeomAttr entireAttr = chartAttr.get("entire");
        if (entireAttr instanceof TextAndWordCloudAttr) {
            TextAndWordCloudAttr textAndWordCloudAttr = (TextAndWordCloudAttr) entireAttr;
            TextAttr text = textAndWordCloudAttr.getText();
            // The whole-widget text mirrors the graphic's generated HTML and is marked as not a
            // customised preset.
            text.setContent(htmlContent);
            text.setCustomizedPreset(false);
        }

        // 设置图例可见
        ChartStyleBean chartStyle = settings.getChartStyle();
        // The legend is enabled on every KPI pass, whichever attributes were present.
        LegendStyleBean legend = chartStyle.getLegend();
        legend.setEnabled(true);
    }

    /**
     * Records the field in one of three lists of the save extra info: business model fields when
     * isDCField is true; a MeasureSimpleBean with a null id plus the index's measure id and type
     * when the context knows the name as a measure field; original fields otherwise. A measure
     * field for which getMeasureIndex is empty adds nothing.
     */
    private static void setWidgetExtraInfo(WidgetGenerationContext context, WidgetSaveExtraInfoBean saveExtraInfo, TableFieldInfo tableFieldInfo) {
        // 记录组件使用的字段、指标等信息
        if(SchemaUtil.isDCField(tableFieldInfo.getType())) {
            saveExtraInfo.getUsedBIBusinessModelFields().add(tableFieldInfo.getId());
        } else if(context.isMeasureField(tableFieldInfo.getName())) {
            // 指标字段
            context.getMeasureIndex(tableFieldInfo.getName()).ifPresent(measureIndexBean -> {
                MeasureSimpleBean measureSimpleBean = new MeasureSimpleBean();
                measureSimpleBean.setId(null);
                measureSimpleBean.setMeasureId(measureIndexBean.getMeasureId());
                measureSimpleBean.setMeasureType(measureIndexBean.getMeasureType());
                saveExtraInfo.getUsedMeasures().add(measureSimpleBean);
            });
        }else {
            saveExtraInfo.getUsedOriginalFields().add(tableFieldInfo.getId());
        }
    }


    /**
     * Returns SelectItem.class, the behaviour type that assemble accepts.
     */
    @Override
    public Class<SelectItem> getBehaviourClass() {
        return SelectItem.class;
    }

    /**
     * 生成HTML字符串的方法
     *
     * @param previousText 之前所生成的label部分
     * @param alias        别名
     * @param type         指标为metric，维度为dimension
     * @return 生成的 HTML
     */
    public static String makeHTMLByField(String previousText, TableFieldInfo field, String dimensionId, @Nullable String alias, String type) {
        // The display name is the field name with its UUID suffix removed, falling back to the
        // transfer name only when that result is null; an empty result leaves displayName null. A
        // non-null alias that differs from the field name overrides it.
        String displayName = null;
        String pruningName = WidgetGeneratorUtils.removeUUIDSuffix(field.getName());
        if (pruningName == null) {
            pruningName = WidgetGeneratorUtils.removeUUIDSuffix(field.getTransferName());
        }
        if (StringUtils.isNotEmpty(pruningName)) {
            displayName = pruningName;
        }
        if (alias != null && !alias.equals(field.getName())) {
            displayName = alias;
        }

        final String alignCenter = "<p class=\"align-center ";

        String firstLine = getFirstLine(field, alias, type, alignCenter, displayName);
        // The second paragraph embeds a ${...} placeholder whose text values are HTML-escaped:
        // "alt" prefers alias, then transfer name, then name, while "name" prefers displayName
        // with the same fallbacks; "data-id" is the item id and is inserted unescaped.
        String secondLine = alignCenter + type + "\"><font style=\"font-size: 24px; color: #7093ee;\">${\"alt\":\"" +
                StringEscapeUtils.escapeHtml4(alias != null ? alias :
                        (field.getTransferName() != null ? field.getTransferName() : field.getName())) +
                "\",\"name\":\"" +
                StringEscapeUtils.escapeHtml4(displayName != null ? displayName : (alias != null ? alias :
                        (field.getTransferName() != null ? field.getTransferName() : field.getName()))) +
                "\",\"data-id\":\"" + dimensionId +
                "\"}</font></p>";

        // Lazily matches each paragraph that opens with exactly the dimension class, up to its
        // first closing p tag.
        final String dimensionRegex = "<p class=\"align-center dimension\">[\\s\\S]*?</p>";

        // Dimension paragraphs stay grouped: a new dimension is inserted right after the last
        // dimension paragraph found. In every other case, including a metric, empty or null
        // previous text, or no dimension paragraph, the new paragraphs go before the previous
        // text. Example: with metric paragraphs M followed by dimension paragraphs D, adding
        // dimension E gives M D E, while adding metric N gives N M D.
        if (StringUtils.isNotEmpty(previousText)) {
            Pattern pattern = Pattern.compile(dimensionRegex);
            Matcher matcher = pattern.matcher(previousText);
            List<String> dimensionMatches = new ArrayList<>();
            while (matcher.find()) {
                dimensionMatches.add(matcher.group());
            }

            // 维度插在已有的最后一个维度段落之后
            if ("dimension".equals(type) && !dimensionMatches.isEmpty()) {
                String lastMatch = dimensionMatches.get(dimensionMatches.size() - 1);
                return previousText.replace(lastMatch, lastMatch + firstLine + secondLine);
            }
        }
        return firstLine + secondLine + (previousText == null ? "" : previousText);
    }

    /**
     * Builds the bold heading paragraph with its class set to type. The text shown is the first
     * non-null of displayName, alias, transfer name and name, HTML-escaped; since makeHTMLByField
     * sets displayName from any alias that differs from the field name, alias is reached here only
     * when displayName is null.
     */
    @NotNull
    private static String getFirstLine(TableFieldInfo field, String alias, String type, String alignCenter, String displayName) {
        StringBuilder stringBuilder = new StringBuilder(alignCenter);
        stringBuilder.append(type);
        stringBuilder.append("\"><strong><font style=\"font-size: 16px; color: #7093ee;\">");
        if (displayName != null) {
            stringBuilder.append(StringEscapeUtils.escapeHtml4(displayName));
        } else if (alias != null) {
            stringBuilder.append(StringEscapeUtils.escapeHtml4(alias));
        } else if (field.getTransferName() != null) {
            stringBuilder.append(StringEscapeUtils.escapeHtml4(field.getTransferName()));
        } else {
            stringBuilder.append(StringEscapeUtils.escapeHtml4(field.getName()));
        }
        stringBuilder.append("</font></strong></p>");
        return stringBuilder.toString();
    }
    /**
     * Returns the fixed order value -1 for this assembly.
     */
    @Override
    public int getAssembleOrder() {
        return -1;
    }
}
