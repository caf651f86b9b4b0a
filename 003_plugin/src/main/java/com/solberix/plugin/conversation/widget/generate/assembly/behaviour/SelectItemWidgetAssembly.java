/*
 * Fills a dashboard TableWidgetBean with the parts that one selected field contributes during
 * conversation-driven widget generation. assemble reads the current item's id and schema field
 * from the shared WidgetGenerationContext. It then writes view entries, per-field chart
 * attributes, styles, a dimension bean and a measure entry into the widget, and ends in a branch
 * on the chart type into KPI, pie or axis-based handling. The private helpers called from assemble
 * change the widget in place, mostly by adding to lists and maps already on it, and several of
 * them read entries that earlier steps of the same call wrote. For KPI charts the field is also
 * rendered into HTML text by makeHTMLByField.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.behaviour;

import com.solberix.common.api.cell.db.RandomUtils;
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
import com.solberix.dashboard.api.bean.widget.geom.attr.color.DimensionColorAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.granularity.GranularityAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.label.LabelAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.line.connect.LineConnectAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.PieSizeAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.size.SizeAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.symbol.SymbolAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.text.TextAttr;
import com.solberix.dashboard.api.bean.widget.geom.attr.tooltip.TooltipAttr;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.setting.style.AdaptiveBean;
import com.solberix.dashboard.api.bean.widget.setting.style.ChartStyleBean;
import com.solberix.dashboard.api.bean.widget.setting.style.LegendStyleBean;
import com.solberix.dashboard.api.bean.widget.style.ChartBoundsBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.api.bean.widget.table.WidgetSettingsBean;
import com.solberix.plugin.ai.base.model.bi.widget.Item;
import com.solberix.plugin.ai.base.model.bi.widget.Metric;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.AnalysisBehaviour;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SelectItem;
import com.solberix.plugin.ai.base.model.bi.widget.behaviour.SetAlias;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.model.intent.TimeUnit;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.BehaviourWidgetAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//TODO 注意要注意这个类没有事务性
@AutoBind
public class SelectItemWidgetAssembly implements BehaviourWidgetAssembly<SelectItem> {

    /**
     * Twelve palette entries used by setColorAttr: each per-field colour attribute receives the
     * whole list, and the global colour map picks one entry by position, wrapping after the last.
     */
    private final List<String> colorList = Arrays.asList("#5383F2", "#55C6EF", "#20D7C0", "#65CA5A",
            "#BDD446", "#EFCC59", "#F3A143", "#EB6C68", "#E650A5", "#D369D2", "#915EEA", "#656CDB");

    // 现在我们需要使用currentItem的信息，但是我们可以有两个策略
    // 策略1 assembly操作嵌套在selectItem循环中，上下文信息使用WidgetGenerationContext，可通过特定方法获得上下文信息
    // 策略2 assembly操作按照类型，将SelectItem分类，然后多次触发assembly操作，上下文信息使用参数进行传递
    @Override
    public void assemble(final WidgetGenerationContext context, final SelectItem selectItem, final ChartType chartType) {
        // Without a current item there is nothing to place, so the call does nothing. The steps
        // below depend on their order: the dimension bean is stored under itemId before
        // setWidgetMeasures and processPieWidgetBean use it, and setChartAttr creates the
        // chartAttr entry under itemId that processAxisBasedWidgetBean later extends.
        final Optional<WidgetGenerationContext.CurrentItemContext> currentItemContextOptional = context.getCurrentItemContext();
        if (!currentItemContextOptional.isPresent()) {
            return;
        }
        final WidgetGenerationContext.CurrentItemContext currentItemContext = currentItemContextOptional.get();
        final String itemId = currentItemContext.getCurrentItemId();
        final TableWidgetBean currentWidget = context.getWidget();
        final TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        // Whether the field is a metric comes from its schema type, not from the SelectItem's item
        // kind. It decides the view slot, whether chart attributes are created, where the field
        // goes in a pie, and whether axis handling adds anything.
        final boolean isMetric = SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType());
        // 获取alias等信息
        final List<AnalysisBehaviour> analysisBehaviours = selectItem.getAnalysisBehaviours();
        // Only one SetAlias is used, and if several exist findAny does not fix which one. With
        // none, alias stays null and the KPI display names fall back to the field's own names.
        final Optional<AnalysisBehaviour> setAliasOptional = analysisBehaviours.stream().filter(analysisBehaviour -> analysisBehaviour instanceof SetAlias).findAny();
        String alias = null;
        if (setAliasOptional.isPresent()) {
            final SetAlias setAlias = (SetAlias) setAliasOptional.get();
            alias = setAlias.getAlias();
        }
        // 设置view结构
        setView(currentWidget, isMetric, itemId, chartType);
        // 设置组件的page属性为-1
        currentWidget.setPage(-1);
        // 如果是指标字段，设定chartAttr属性
        if (isMetric) {
            // Only metric fields get a per-field chartAttr entry and a colour; dimension fields
            // get no entry here.
            setChartAttr(currentWidget, tableFieldInfo.getName(), itemId, chartType);
        }
        // 设置模板样式-配色方案
        setTemplateStyle(currentWidget);
        // 设置组件宽高
        setChartBounds(currentWidget, chartType);
        // 设置图表样式-适应组件
        setChartStyle(currentWidget);
        // 非DC主题且非DC字段时才设置tableName
        if (!ConversationSubjectUtil.isDCSubjectId(context.getSubjectId()) && !SchemaUtil.isDCField(tableFieldInfo.getType())) {
            WidgetGeneratorUtils.setTableName(currentWidget, context, tableFieldInfo);
        }

        // 设置dimensions
        final Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        // Stored under the item id, replacing any bean already under that key.
        // processPieWidgetBean needs this entry and may also map it under a new label id.
        final WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(itemId, tableFieldInfo);
        // Must come before setWidgetMeasures, whose counter branch reads the field id and
        // counterDep from this bean.
        dimensions.put(itemId, widgetDimensionBean);

        // 设置widgetMeasures
        setWidgetMeasures(currentWidget, tableFieldInfo, widgetDimensionBean, context, chartType);

        // 设置widgetExtraInfo
        final WidgetSaveExtraInfoBean saveExtraInfo = currentWidget.getSaveExtraInfo();
        WidgetGeneratorUtils.setWidgetExtraInfo(context, saveExtraInfo, tableFieldInfo);

        // 配置的图表类型类型不同，做不同的处理,
        if (chartType == ChartType.KPI) {
            // The KPI text uses the SelectItem's item kind and the alias found above, not
            // isMetric.
            processKPIWidgetBean(context, selectItem, currentWidget, itemId, tableFieldInfo, alias);
        } else if (chartType == ChartType.PIE) { // PIE占比图
            // The pie step needs the current intention to decide whether a non-metric field counts
            // as a dimension.
            processPieWidgetBean(context.getCurrentIntention(), currentWidget, isMetric, itemId, tableFieldInfo);
        } else if (WidgetGeneratorUtils.isAxisBasedChart(chartType)) {
            // This is the same field as tableFieldInfo, read again from the item context. Its id
            // selects the engine type for the target-name field, and "spider" is used when the
            // context has none.
            final TableFieldInfo currentItemTableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
            final Optional<String> engineTypeByFieldId = context.getEngineTypeByFieldId(currentItemTableFieldInfo.getId());
            final String engineType = engineTypeByFieldId.orElse("spider");
            processAxisBasedWidgetBean(currentWidget, isMetric, itemId, engineType);
        }
    }

    /**
     * Every chart except grouped and detail tables gets new fixed bounds of height 702 and width
     * 495, replacing any existing bounds. Tables keep whatever bounds they already have.
     */
    private void setChartBounds(final TableWidgetBean currentWidget, final ChartType chartType) {
        if ((chartType == ChartType.GROUP_TABLE || chartType == ChartType.DETAIL_TABLE)) {
            return;
        }
        final ChartBoundsBean chartBounds = new ChartBoundsBean();
        chartBounds.setHeight(702);
        chartBounds.setWidth(495);
        currentWidget.setChartBounds(chartBounds);
    }

    /**
     * Sets the adaptive mode to "standard" on every call. The widget's settings and chart style
     * must already exist, since both are dereferenced.
     */
    private void setChartStyle(final TableWidgetBean currentWidget) {
        final AdaptiveBean adaptive = new AdaptiveBean();
        adaptive.setType("standard");
        currentWidget.getSettings().getChartStyle().setAdaptive(adaptive);
    }

    /**
     * The template style is built on every call but attached only when the widget has none, so an
     * existing template style and its chart colour are never replaced.
     */
    private void setTemplateStyle(final TableWidgetBean currentWidget) {
        final TemplateChartStyleBean templateChartStyleBean = new TemplateChartStyleBean();
        templateChartStyleBean.setChartColor(WidgetGeneratorUtils.CHART_COLOR);
        final TemplateStyleBean templateStyle = new TemplateStyleBean();
        templateStyle.setChart(templateChartStyleBean);
        if (currentWidget.getTemplateStyle() == null) {
            currentWidget.setTemplateStyle(templateStyle);
        }
    }

    /**
     * Adds at most one measure entry per call. If a measure with the field's id already exists,
     * the method returns early, so selecting the same field again does not duplicate it. Detail
     * tables take every field as a measure with an empty group. For other charts the type checks
     * run in the order shown and the first match wins; a field that matches none of them adds
     * nothing.
     */
    private static void setWidgetMeasures(final TableWidgetBean currentWidget, final TableFieldInfo tableFieldInfo, final WidgetDimensionBean widgetDimensionBean, final WidgetGenerationContext context, final ChartType chartType) {
        final List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        final Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean1 -> Objects.equals(widgetMeasureBean1.getId(), tableFieldInfo.getId())).findFirst();
        if (optionalWidgetMeasureBean.isPresent()) {
            return;
        }

        if (ChartType.DETAIL_TABLE == chartType) {
            final WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            widgetMeasureBean.setGroup(new HashMap<>());
            widgetMeasures.add(widgetMeasureBean);
            return;
        }
        // 维度字段
        if (SchemaUtil.isDimension(tableFieldInfo.getType())) {
            final WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            final Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
            // Dimension fields get three fixed group keys, each holding a default group value
            // built by WidgetGeneratorUtils.
            group.put("group_11", WidgetGeneratorUtils.buildDefaultFieldGroupMeasuresValue());
            group.put("group_22", WidgetGeneratorUtils.buildDefaultFieldGroupMeasuresValue());
            group.put("group_23", WidgetGeneratorUtils.buildDefaultFieldGroupMeasuresValue());
            widgetMeasureBean.setGroup(group);
            widgetMeasures.add(widgetMeasureBean);
        } else if (SchemaUtil.isDate(tableFieldInfo.getType())) {
            // 日期字段，group保持为空
            final WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            final Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
            widgetMeasureBean.setGroup(group);
            widgetMeasures.add(widgetMeasureBean);
        } else if (SchemaUtil.isCounter(tableFieldInfo.getType())) {
            // 计数器字段
            if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                // 计数器字段作为一个特殊的指标，首先设置一个counter维度，如果组件中没有放入过这个counter的维度，则需要在widgetMeasures中放入一个计数器指标
                final WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                // The counter measure is keyed by the dimension bean's field id, not the schema
                // field id, which is why it has its own duplicate check. Its single group key
                // joins "counterDep_" with the bean's counterDep value and holds an empty group
                // value.
                widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                final Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                group.put("counterDep_" + widgetDimensionBean.getCounterDep(), new FieldGroupMeasuresValue());
                widgetMeasureBean.setGroup(group);
                widgetMeasures.add(widgetMeasureBean);
            }
        } else if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())) {
            // Metric and calculated fields get an empty group, the same as date fields.
            final WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
            widgetMeasureBean.setId(tableFieldInfo.getId());
            widgetMeasureBean.setGroup(new HashMap<>());
            widgetMeasures.add(widgetMeasureBean);
        }
    }

    /**
     * Places one field into the pie's graphic attribute, then sets the pie radius on the entire
     * attribute. A metric fills the angle slot when it is empty and otherwise joins the label. A
     * non-metric fills the colour slot only when that slot is empty and the field is named in the
     * intention's dimensions or time units; otherwise it joins the label. Example: the first
     * metric goes to the angle and, being absent from the label, gets a random label id. A second
     * metric is added to the label directly and needs no extra id.
     */
    private static void processPieWidgetBean(final Intention intention, final TableWidgetBean currentWidget, final boolean isMetric, final String dimensionId, final TableFieldInfo currentField) {
        final WidgetSettingsBean settings = currentWidget.getSettings();
        final GeomAttr graphic = settings.getChartAttr().get("graphic");
        if (graphic instanceof PieAttr) {
            final PieAttr pieAttr = (PieAttr) graphic;
            final LabelAttr labelAttr = pieAttr.getLabel();
            final List<String> labelAttrDimensionIds = labelAttr.getDimensionIds();
            labelAttr.setLabelValid(true);
            labelAttr.setShowMeasureSum(false);

            // 获取当前饼图的graphic属性的label dimensionIds
            if (isMetric) {
                final List<String> angleDimensionIds = pieAttr.getPieAngle().getDimensionIds();
                // The first metric claims the angle, and every later metric is shown only through
                // the label.
                if (angleDimensionIds.isEmpty()) {
                    angleDimensionIds.add(dimensionId);
                } else {
                    labelAttrDimensionIds.add(dimensionId);
                }
            } else { // 注意如果id包含在时间维度或者普通维度中，认为其为dimension
                final List<String> dimensionIds = pieAttr.getColor().getDimensionIds();
                // The dimension list is copied, so appending the time-unit dimensions does not
                // change the intention's own list. A field counts as a dimension when a model's
                // table_field equals either its transfer name or its name.
                final List<DimensionModel> dimensionList = new ArrayList<>(intention.getDimension_list());
                final List<TimeUnit> timeUnitList = intention.getTime_unit_list();
                timeUnitList.stream().map(TimeUnit::getDimension).forEach(dimensionList::add);
                final boolean isDimension = dimensionList.stream().anyMatch(dimensionModel -> StringUtils.equals(dimensionModel.getTable_field(), currentField.getTransferName()) ||
                        StringUtils.equals(dimensionModel.getTable_field(), currentField.getName()));
                // The colour slot takes only the first qualifying dimension. Later dimensions, and
                // fields the intention does not name, go to the label.
                if (dimensionIds.isEmpty() && isDimension) {
                    dimensionIds.add(dimensionId);
                } else {
                    labelAttrDimensionIds.add(dimensionId);
                }
            }
            // 如果label的dimensionIds中没有当前组件的维度信息，则给予该维度一个新的dimensionId，放入labelAttrDimensionIds中
            if (!labelAttr.getDimensionIds().contains(dimensionId)) {
                final String labelId = RandomUtils.getUUID();
                addNewDimensionForLabel(currentWidget, dimensionId, labelId);
                labelAttrDimensionIds.add(labelId);
            }
            // Clears the radius on the graphic attribute, because the radius is set on the entire
            // attribute below; the graphic's size object must exist.
            graphic.getSize().setPieRadius(null);
        }
        // 获取当前饼图的全局属性
        final GeomAttr entire = settings.getChartAttr().get("entire");
        if (entire instanceof PieAttr) {
            final PieAttr pieAttr = (PieAttr) entire;
            // Missing size and radius objects are created so that the fixed values can be set: a
            // radius of 40, an inner radius ratio of 0.65, and the same radius for every slice.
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
            pieRadius.setRadius(40.0);
            pieRadius.setInnerRadiusRatio(0.65);
            pieRadius.setSameRadius(true);
        }
    }

    /**
     * Looks up the bean under dimensionId, sets its id to labelId and maps it under labelId as
     * well, so both keys then point to one bean object that carries labelId. Throws
     * IllegalArgumentException when dimensionId has no bean; assemble stores the bean under the
     * item id before the pie step runs.
     */
    private static void addNewDimensionForLabel(final TableWidgetBean currentWidget, final String dimensionId, final String labelId) {

        final Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        final WidgetDimensionBean widgetDimensionBean = dimensions.get(dimensionId);
        if (widgetDimensionBean != null) {
            widgetDimensionBean.setId(labelId);
        } else {
            throw new IllegalArgumentException("dimensionId: " + dimensionId + " not found in dimensions");
        }
        dimensions.put(labelId, widgetDimensionBean);
    }

    /**
     * Changes only metrics. A target-name field built for the engine type is added to the
     * dimensions, its id joins the colour dimension ids of the item's chartAttr entry, and the
     * item id joins that entry's label ids. The entry must already exist; setChartAttr creates it
     * for line, column and point charts earlier in assemble.
     */
    private void processAxisBasedWidgetBean(final TableWidgetBean currentWidget, final boolean isMetric, final String itemId, final String engineType) {
        if (isMetric) {
            // 【目标字段】计算属性
            final WidgetDimensionBean targetNameField = WidgetGeneratorUtils.buildTargetNameField(engineType);
            currentWidget.getDimensions().put(targetNameField.getId(), targetNameField);
            // 获取當前字段的color属性，将目标计算字段id的添加到color.dimension_ids属性中
            ((GeomAttr) currentWidget.getSettings().getChartAttr().get(itemId)).getColor().getDimensionIds().add(targetNameField.getId());
            ((GeomAttr) currentWidget.getSettings().getChartAttr().get(itemId)).getLabel().getDimensionIds().add(itemId);
        }
    }

    /**
     * For line, column and point charts, makes sure an "entire" attribute of the matching geometry
     * exists. It then puts a new per-field attribute under dimensionId, replacing any earlier one
     * for that id, and registers its colours. Other chart types add nothing here. Whenever an
     * "entire" entry exists afterwards, including one created outside this method, its size gets
     * interval width 30 and last slider position -1, reusing an existing size object when there is
     * one.
     */
    private void setChartAttr(final TableWidgetBean currentWidget, final String dimensionName, final String dimensionId, final ChartType chartType) {
        final Map<String, GeomAttr> chartAttr = currentWidget.getSettings().getChartAttr();

        if (chartType == ChartType.SERIES_LINE || chartType == ChartType.SLICE_LINE) {
            // 折线图对应的type为lineAttr
            if (!chartAttr.containsKey("entire")) {
                // The entire line attribute gets only a line-connect part; its colour and size are
                // filled in later by setColorAttr and the size step at the end.
                final LineAttr entireLineAttr = new LineAttr();
                entireLineAttr.setLineConnect(new LineConnectAttr());
                entireLineAttr.setDimensionId("entire");
                chartAttr.put("entire", entireLineAttr);
            }
            final LineAttr lineAttr = new LineAttr();
            lineAttr.setLineConnect(new LineConnectAttr());
            lineAttr.setLabel(new LabelAttr());
            lineAttr.setTooltip(new TooltipAttr());
            lineAttr.setGranularity(new GranularityAttr());
            lineAttr.setDimensionId(dimensionId);
            final ColorAttr color = new ColorAttr();
            lineAttr.setColor(color);
            lineAttr.setSize(new SizeAttr());
            chartAttr.put(dimensionId, lineAttr);
            setColorAttr(chartAttr, dimensionId, dimensionName);
        } else if (chartType == ChartType.SERIES_COLUMN || chartType == ChartType.SLICE_COLUMN) {
            // 柱图对应的type为intervalAttr
            if (!chartAttr.containsKey("entire")) {
                final IntervalAttr entireAttr = new IntervalAttr();
                entireAttr.setDimensionId("entire");
                chartAttr.put("entire", entireAttr);
            }
            final IntervalAttr intervalAttr = new IntervalAttr();
            intervalAttr.setTooltip(new TooltipAttr());
            intervalAttr.setGranularity(new GranularityAttr());
            intervalAttr.setLabel(new LabelAttr());
            intervalAttr.setDimensionId(dimensionId);
            intervalAttr.setSize(new SizeAttr());
            intervalAttr.setColor(new ColorAttr());
            chartAttr.put(dimensionId, intervalAttr);
            setColorAttr(chartAttr, dimensionId, dimensionName);
        } else if (chartType == ChartType.POINT) {
            // 散点图对应的type为pointAttr
            if (!chartAttr.containsKey("entire")) {
                final PointAttr entireAttr = new PointAttr();
                entireAttr.setDimensionId("entire");
                chartAttr.put("entire", entireAttr);
            }
            final PointAttr pointAttr = new PointAttr();
            pointAttr.setDimensionId(dimensionId);
            pointAttr.setSize(new SizeAttr());
            final ColorAttr color = new ColorAttr();
            pointAttr.setColor(color);
            pointAttr.setLabel(new LabelAttr());
            pointAttr.setGranularity(new GranularityAttr());
            pointAttr.setTooltip(new TooltipAttr());
            pointAttr.setSymbol(new SymbolAttr());
            chartAttr.put(dimensionId, pointAttr);
            setColorAttr(chartAttr, dimensionId, dimensionName);
        }

        // This also runs for pie or other charts whose "entire" entry was created elsewhere,
        // because the check does not look at the chart type.
        if (chartAttr.containsKey("entire")) {
            final GeomAttr entire = chartAttr.get("entire");
            final SizeAttr sizeAttr = entire.getSize() == null ? new SizeAttr() : entire.getSize();
            sizeAttr.setIntervalWidth(30D);
            sizeAttr.setLastSliderPosition(-1D);
            entire.setSize(sizeAttr);
        }
    }

    /**
     * Gives the field's own attribute a colour dimension over the full palette, with auto and
     * customise both off, then records a colour for dimensionName in the entire attribute's colour
     * map. Both the field entry and an "entire" entry must exist; setChartAttr creates both before
     * calling.
     */
    private void setColorAttr(final Map<String, GeomAttr> chartAttr, final String dimensionId, final String dimensionName) {
        final GeomAttr geomAttr = chartAttr.get(dimensionId);
        final DimensionColorAttr dimensionColorAttr = new DimensionColorAttr();
        dimensionColorAttr.setColors(colorList);
        dimensionColorAttr.setAuto(false);
        dimensionColorAttr.setCustomize(false);
        geomAttr.getColor().setDimension(dimensionColorAttr);
        // 获取全局的颜色属性
        final GeomAttr entirAttr = chartAttr.get("entire");
        // The entire attribute may not have a colour yet, so a colour attribute and a colour
        // dimension are created when missing and then written back.
        final ColorAttr colorAttr = entirAttr.getColor() == null ? new ColorAttr() : entirAttr.getColor();
        final DimensionColorAttr dimension = colorAttr.getDimension() == null ? new DimensionColorAttr() : colorAttr.getDimension();
        final int size = dimension.getColorMap().size();
        // The colour index is the map's size before the put, modulo 12. With two names already
        // mapped, the third name gets index 2, and with twelve mapped the next one wraps to index
        // 0. A name already in the map is overwritten with the colour for the current size.
        dimension.getColorMap().put(dimensionName, colorList.get(size % colorList.size()));
        colorAttr.setDimension(dimension);
        entirAttr.setColor(colorAttr);
    }

    /**
     * Pie and KPI charts get no view entry here. Detail tables list every field as a dimension,
     * whatever its type. Other charts put metrics under views and all other fields under
     * dimension.
     */
    private void setView(final TableWidgetBean currentWidget, final boolean isMetric, final String dimensionId, final ChartType chartType) {
        switch (chartType) {
            case PIE:
            case KPI:
                // PIE_ANGLE/LABEL在ChartAttr中设置, LABEL在ChartAttr中单独处理
                break;
            case DETAIL_TABLE:
                currentWidget.getView().getDimension().add(dimensionId);
                break;
            default:
                if (isMetric) {
                    currentWidget.getView().getViews().add(dimensionId);
                } else {
                    currentWidget.getView().getDimension().add(dimensionId);
                }
        }
    }


    /**
     * Adds the field to the graphic text's dimension ids, creating the list when it is null, and
     * rebuilds the text content as HTML around the existing content. The role written into the
     * HTML depends on whether the SelectItem's item is a Metric, not on the schema type. The
     * entire text receives the same HTML, or an empty string when graphic is not a text attribute.
     * The legend is enabled on every call.
     */
    private static void processKPIWidgetBean(final WidgetGenerationContext context, final SelectItem behaviour, final TableWidgetBean currentWidget, final String dimensionId, final TableFieldInfo tableFieldInfo, final String alias) {
        final WidgetSettingsBean settings = currentWidget.getSettings();
        final Map<String, GeomAttr> chartAttr = settings.getChartAttr();
        // 处理graphic属性
        final GeomAttr geomAttr = chartAttr.get("graphic");
        String htmlContent = "";
        if (geomAttr instanceof TextAndWordCloudAttr) {
            final TextAndWordCloudAttr textAndWordCloudAttr = (TextAndWordCloudAttr) geomAttr;
            final TextAttr text = textAndWordCloudAttr.getText();
            List<String> textDimensionIds = text.getDimensionIds();
            if (textDimensionIds == null) {
                textDimensionIds = new ArrayList<>();
                textDimensionIds.add(dimensionId);
                text.setDimensionIds(textDimensionIds);
            } else {
                textDimensionIds.add(dimensionId);
            }
            // Marking the text as modified and not auto goes with the hand-built HTML content set
            // below.
            text.setHasModified(true);
            text.setAuto(false);
            final String content = text.getContent();
            final Item item = behaviour.getItem();
            final String type = item instanceof Metric ? "metric" : "dimension";
            htmlContent = makeHTMLByField(content, tableFieldInfo, dimensionId, alias, type);
            text.setContent(htmlContent);
        }
        // 处理entire属性
        final GeomAttr entireAttr = chartAttr.get("entire");
        if (entireAttr instanceof TextAndWordCloudAttr) {
            final TextAndWordCloudAttr textAndWordCloudAttr = (TextAndWordCloudAttr) entireAttr;
            final TextAttr text = textAndWordCloudAttr.getText();
            // The entire text is overwritten, not merged, so it always mirrors the graphic text
            // built in this call.
            text.setContent(htmlContent);
            text.setCustomizedPreset(false);
        }
        // 处理设置属性
        final ChartStyleBean chartStyle = settings.getChartStyle();
        final LegendStyleBean legend = chartStyle.getLegend();
        legend.setEnabled(true);
    }


    @Override
    public Class<SelectItem> getBehaviourClass() {
        // Binds this assembly to SelectItem behaviours.
        return SelectItem.class;
    }


    /**
     * Builds two HTML paragraphs for a KPI field and merges them into previousText. The shown name
     * is the field's transfer name passed through removeUUIDSuffix, or the name passed through it
     * when that gives null. A non-null alias replaces the shown name unless the alias equals the
     * field's name. Dimension paragraphs go after the last existing dimension paragraph, so
     * dimensions keep the order in which they were selected. Metrics, and the first dimension, go
     * in front of previousText. Example: metric M on empty text gives M, dimension D then gives D
     * M, and dimension E then gives D E M.
     */
    public static String makeHTMLByField(final String previousText, final TableFieldInfo field, final String dimensionId, @Nullable final String alias, final String type) {
        String displayName = null;
        String pruningName = WidgetGeneratorUtils.removeUUIDSuffix(field.getTransferName());
        if (pruningName == null) {
            pruningName = WidgetGeneratorUtils.removeUUIDSuffix(field.getName());
        }

        // An empty pruned name leaves displayName null, so the later fallbacks choose the text.
        if (StringUtils.isNotEmpty(pruningName)) {
            displayName = pruningName;
        }

        if (alias != null && !alias.equals(field.getName())) {
            displayName = alias;
        }

        final String alignCenter = "<strong><p class=\"align-center ";
        final String firstLine = getFirstLine(field, alias, type, alignCenter, displayName);
        // The large second line holds a ${...} placeholder with alt, name and data-id values. Each
        // value is HTML-escaped, so a quote in an alias becomes &quot; and cannot end the JSON
        // string early.
        final String secondLine = alignCenter + type + "\"><font style=\"font-size: 32px; color: #091e40;\"><span style=\"font-family: Verdana\">${\"alt\":\""
                + escapeHtml(alias != null ? alias : field.getTransferName() != null ? field.getTransferName() : field.getName())
                + "\",\"name\":\""
                + escapeHtml(displayName != null ? displayName : alias != null ? alias : field.getTransferName() != null ? field.getTransferName() : field.getName())
                + "\",\"data-id\":\""
                + escapeHtml(dimensionId)
                + "\"}"
                + "</font></p></strong>";

        // Non-greedy, so each match runs from a dimension-class paragraph to its own first closing
        // </p>. Each dimension therefore contributes two matches, one per line.
        final String dimensionRegex = "<p class=\"align-center dimension\">[\\s\\S]*?</p>";
        if (StringUtils.isNotEmpty(previousText)) {
            final Pattern pattern = Pattern.compile(dimensionRegex);
            final Matcher matcher = pattern.matcher(previousText);
            final List<String> dimensionMatches = new ArrayList<String>();
            while (matcher.find()) {
                dimensionMatches.add(matcher.group());
            }
            // Only dimensions are inserted in the middle; metric paragraphs have a different class
            // and never match the pattern.
            if ("dimension".equals(type) && !dimensionMatches.isEmpty()) {
                final String lastMatch = dimensionMatches.get(dimensionMatches.size() - 1);
                // String.replace acts on every occurrence of that text, and the new paragraphs are
                // placed right after its closing </p>.
                return previousText.replace(lastMatch, lastMatch + firstLine + secondLine);
            }
        }

        // A null previousText is treated as empty.
        return firstLine + secondLine + (previousText == null ? "" : previousText);
    }

    /**
     * Uses the first non-null of displayName, alias, transfer name and name, escaped, as the label
     * inside a 16px paragraph whose class ends with the role type.
     */
    @NotNull
    private static String getFirstLine(final TableFieldInfo field, final String alias, final String type, final String alignCenter, final String displayName) {
        final StringBuilder stringBuilder = new StringBuilder(alignCenter);
        stringBuilder.append(type);
        stringBuilder.append("\"><font style=\"font-size: 16px; color: #091e40;\"><span style=\"font-family: Verdana\">");
        if (displayName != null) {
            stringBuilder.append(escapeHtml(displayName));
        } else if (alias != null) {
            stringBuilder.append(escapeHtml(alias));
        } else if (field.getTransferName() != null) {
            stringBuilder.append(escapeHtml(field.getTransferName()));
        } else {
            stringBuilder.append(escapeHtml(field.getName()));
        }
        stringBuilder.append("</font></p>");
        return stringBuilder.toString();
    }

    /**
     * Escapes the five HTML-special characters one char at a time, so nothing is escaped twice.
     * For example, "R&D <x>" becomes "R&amp;D &lt;x&gt;". Null comes back as null.
     */
    private static String escapeHtml(final String text) {
        if (text == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&#39;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Fixed order value of this assembly, reported to the code that runs the
     * BehaviourWidgetAssembly implementations.
     */
    @Override
    public int getAssembleOrder() {
        return -1;
    }
}
