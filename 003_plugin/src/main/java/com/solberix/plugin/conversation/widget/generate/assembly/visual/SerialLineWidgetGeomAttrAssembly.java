/*
 * Turns a series line chart from a serial-line intention into a multi-line chart split by
 * category. It resolves the intention's dimensions to table fields, keeps the widget's non-date,
 * non-numeric dimensions on those fields, drops target-name dimensions and their groups, then
 * clones one dimension per field, links each clone to its source in a new group, and points color
 * and tooltip of numeric chart attributes at the clones. Last, view dimensions whose group type is
 * 11, the suffix used in the new group keys, are removed.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.visual;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.plugin.ai.base.model.intent.DimensionFilter;
import com.solberix.plugin.ai.base.model.intent.DimensionModel;
import com.solberix.plugin.ai.base.model.intent.Intention;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetVisualizationAssembly;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class SerialLineWidgetGeomAttrAssembly implements WidgetVisualizationAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        Intention currentIntention = context.getCurrentIntention();
        // The intention classifier and the chosen chart type must both agree; any other
        // combination leaves the widget untouched.
        if (!IntentionClassifierHelper.isSerialLine(currentIntention) || context.getChartType() != ChartType.SERIES_LINE) {
            return;
        }
        List<DimensionModel> serialDimensionList = currentIntention.getDimension_list();
        // Names that resolve to no table field are dropped, so the list holds only fields found in
        // the context.
        List<TableFieldInfo> tableFieldInfos = serialDimensionList.stream().map(sd -> context.getTableFieldInfoByName(sd.getDefault_table(), sd.getTable_field())).filter(Optional::isPresent).map(
                Optional::get).collect(Collectors.toList());
        // When the dimension list resolves to nothing, the fields named by the intention's filters
        // are used instead; if those fail too the list stays empty and no widget dimension can
        // match below.
        if (tableFieldInfos.isEmpty()) {
            tableFieldInfos.addAll(currentIntention.getDimension_filter_list().stream().map(DimensionFilter::getDimension).map(
                    sd -> context.getTableFieldInfoByName(sd.getDefault_table(), sd.getTable_field())).filter(Optional::isPresent).map(Optional::get).collect(
                    Collectors.toList()));
        }
        TableWidgetBean widget = context.getWidget();

        Map<String, WidgetDimensionBean> dimensions = widget.getDimensions();
        String metricId = null;
        List<WidgetDimensionBean> allWidgetDimensionBeans = new ArrayList<>();
        for (Map.Entry<String, WidgetDimensionBean> dimensionBeanEntry : dimensions.entrySet()) {
            WidgetDimensionBean widgetDimensionBean = dimensionBeanEntry.getValue();
            // metricId ends as the key of the last numeric dimension met in map order; only
            // whether it is set matters below.
            if (WidgetDimensionUtils.isNumber(widgetDimensionBean.getType())) {
                //多个指标维度 只需要取一个标，生成多折线图就可以了
                metricId = dimensionBeanEntry.getKey();
            } else if (!WidgetDimensionUtils.isDate(widgetDimensionBean) && (!WidgetDimensionUtils.isNumber(widgetDimensionBean.getType()) && existDimension(tableFieldInfos,
                                                                                                                                                              widgetDimensionBean))) {
                allWidgetDimensionBeans.add(dimensionBeanEntry.getValue());
            }
        }
        // The split needs at least one numeric dimension and one matching category dimension;
        // otherwise it logs and returns before anything is changed.
        if (metricId == null || CollectionUtils.isEmpty(allWidgetDimensionBeans)) {
            FineLoggerFactory.getLogger().error("SerialLineWidgetColorAssembly: metricId or dimensionId is null");
            return;
        }

        // Removal runs before cloning, so a chart attribute keyed by a removed target-name
        // dimension finds no bean below and is skipped.
        removeTarget(dimensions, widget);
        // Collapses the candidates to one dimension id per field id, keeping the first seen: two
        // beans on field F with ids d1 and d2 leave only d1. The list order follows the map built
        // by toMap, not the widget's dimension order.
        List<String> allWidgetDimensionIds = new ArrayList<>(allWidgetDimensionBeans.stream()
                                                                    .filter(Objects::nonNull).collect(Collectors.toMap(WidgetDimensionBean::getFieldId,
                                                                                                                       WidgetDimensionBean::getId,
                                                                                                                       (first, second) -> first))
                                                                    .values());
        List<String> clonedWidgetDimensionIds = new ArrayList<>();
        for (String widgetDimensionId : allWidgetDimensionIds) {
            WidgetDimensionBean widgetDimensionBean = dimensions.get(widgetDimensionId);
            WidgetDimensionBean clonedWidgetDimensionBean = widgetDimensionBean.clone();
            clonedWidgetDimensionBean.setId(UUID.randomUUID().toString());
            dimensions.put(clonedWidgetDimensionBean.getId(), clonedWidgetDimensionBean);
            setDimensionGroupId(widget, clonedWidgetDimensionBean, widgetDimensionBean);
            clonedWidgetDimensionIds.add(clonedWidgetDimensionBean.getId());
        }
        Map<String, GeomAttr> chartAttr = widget.getSettings().getChartAttr();
        for (Map.Entry<String, GeomAttr> chartAttrEntry : chartAttr.entrySet()) {
            String id = chartAttrEntry.getKey();
            WidgetDimensionBean dimensionBean = dimensions.get(id);
            // Only attributes keyed by the id of a numeric dimension are rewired; other keys find
            // no bean or a non-numeric one and are skipped.
            if (dimensionBean != null && WidgetDimensionUtils.isNumber(dimensionBean.getType())) {
                // The first clone drives color and the rest go to the tooltip: clones [a, b, c]
                // give color [a] and tooltip [b, c]; a single clone [a] gives color [a] and an
                // empty tooltip.
                List<String> clonedColorWidgetDimensionIds = clonedWidgetDimensionIds.isEmpty() ? Collections.emptyList() : Collections.singletonList(clonedWidgetDimensionIds.get(
                        0));
                chartAttrEntry.getValue().getColor().setDimensionIds(clonedColorWidgetDimensionIds);
                List<String> clonedTooltipWidgetDimensionIds = clonedWidgetDimensionIds.size() <= 1 ? Collections.emptyList() : clonedWidgetDimensionIds.subList(1,
                                                                                                                                                              clonedWidgetDimensionIds.size());
                chartAttrEntry.getValue().getTooltip().setDimensionIds(clonedTooltipWidgetDimensionIds);
            }
        }

        //移除group信息
        List<String> dimensionList = widget.getView().getDimension().stream().filter(viewDimensionId -> {
            // View dimension ids missing from the dimension map, such as removed target names, are
            // kept; the group of a present bean is used without a null check.
            WidgetDimensionBean viewDimensionBean = dimensions.get(viewDimensionId);
            return viewDimensionBean != null && viewDimensionBean.getGroup().getType() == 11;
        }).collect(Collectors.toList());

        // Ids are collected first and removed afterwards, because removing from the view list
        // while streaming over it could throw ConcurrentModificationException; List.remove drops
        // only the first occurrence of each id.
        for (String viewDimensionId : dimensionList) {
            widget.getView().getDimension().remove(viewDimensionId);
        }

    }

    /**
     * True when any resolved table field has the same id as the dimension's field id;
     * StringUtils.equals treats two nulls as equal.
     */
    private static boolean existDimension(List<TableFieldInfo> tableFieldInfos, WidgetDimensionBean widgetDimensionBean) {
        return tableFieldInfos.stream().anyMatch(tableFieldInfo -> StringUtils.equals(tableFieldInfo.getId(), widgetDimensionBean.getFieldId()));
    }

    /**
     * Registers a group under the clone's field id plus "_11" holding the clone id, then the
     * source id: field F, clone c and source s give key F_11 with ids [c, s]. Putting an existing
     * key replaces the earlier group; the per-field dedup above keeps the clones of one run on
     * distinct keys.
     */
    private static void setDimensionGroupId(TableWidgetBean widget, WidgetDimensionBean clonedDimension, WidgetDimensionBean widgetDimensionBean) {
        Map<String, DimensionGroupIdBean> dimensionGroups = widget.getDimensionGroups();
        // 生成新的维度组
        DimensionGroupIdBean dimensionGroupIdBean = new DimensionGroupIdBean();
        String groupKey = clonedDimension.getFieldId() + "_11";
        dimensionGroupIdBean.setGroup(groupKey);
        dimensionGroupIdBean.setDimensionIds(Arrays.asList(clonedDimension.getId(), widgetDimensionBean.getId()));
        dimensionGroups.put(groupKey, dimensionGroupIdBean);
    }

    /**
     * Deletes every dimension whose field id is one of the two target-name ids, and for each one
     * deleted also removes the first group key containing either id, so two such dimensions remove
     * up to two groups. Candidates are collected into a list first so the map is not changed while
     * its values are streamed.
     */
    private static void removeTarget(Map<String, WidgetDimensionBean> dimensions, TableWidgetBean widget) {
        // find and remove the widgetDimensionBean where fieldId is spider_target
        List<WidgetDimensionBean> widgetDimensionBeans = dimensions.values().stream()
                .filter(widgetDimensionBean1 -> StringUtils.equals(widgetDimensionBean1.getFieldId(), "spider_target-name-field-id") ||
                                                StringUtils.equals(widgetDimensionBean1.getFieldId(), "direct_target-name-field-id")).collect(Collectors.toList());

        for (WidgetDimensionBean widgetDimensionBean : widgetDimensionBeans) {
            String spiderTargetDimensionId = widgetDimensionBean.getId();
            dimensions.remove(spiderTargetDimensionId);

            // 找到包含 "spider_target-name-field-id" 的 key
            Optional<String> spiderTargetGroupKeyOptional = widget.getDimensionGroups().keySet().stream()
                                                                    .filter(dimensionGroupId -> dimensionGroupId.contains(
                                                                            "spider_target-name-field-id") ||
                                                                                                dimensionGroupId.contains(
                                                                                                        "direct_target-name-field-id")).findFirst();
            // 如果找到这样的 key，就删除它
            if (spiderTargetGroupKeyOptional.isPresent()) {
                String spiderTargetGroupKey = spiderTargetGroupKeyOptional.get();
                widget.getDimensionGroups().remove(spiderTargetGroupKey);
            }

        }

    }
}
