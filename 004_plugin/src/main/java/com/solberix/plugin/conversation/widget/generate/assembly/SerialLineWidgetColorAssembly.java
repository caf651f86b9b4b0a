/*
 * Reworks a series-line chart widget so that its numeric series are coloured by a copy of one
 * category dimension. It runs only when the intention is classified as a serial line and the chart
 * type is SERIES_LINE. It resolves the intention's dimensions to table fields, falling back to the
 * dimensions of its filters, and picks a numeric dimension and a matching non-date dimension from
 * the widget. It then removes target-name dimensions and their groups, clones the chosen dimension
 * under a new id, and groups the clone with the original. Last, it points every numeric chart
 * attribute's colour at the clone and trims the view's dimension list.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.geom.GeomAttr;
import com.solberix.dashboard.api.bean.widget.link.DimensionGroupIdBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.impl.utils.WidgetDimensionUtils;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.mapper.parser.query.utils.IntentionClassifierHelper;
import com.solberix.plugin.conversation.model.intent.DimensionFilter;
import com.solberix.plugin.conversation.model.intent.DimensionModel;
import com.solberix.plugin.conversation.model.intent.Intention;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

@AutoBind
public class SerialLineWidgetColorAssembly implements WidgetVisualizationAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        // Both guards must pass; any other intention or chart type leaves the widget untouched.
        Intention currentIntention = context.getCurrentIntention();
        if(!IntentionClassifierHelper.isSerialLine(currentIntention)){
            return;
        }
        if(context.getChartType()!= ChartType.SERIES_LINE){
            return;
        }
        List<DimensionModel> serialDimensionList = currentIntention.getDimension_list();
        // Intention dimensions whose table field cannot be resolved are dropped, so the list may
        // be empty even when the intention names dimensions.
        List<TableFieldInfo> tableFieldInfos = serialDimensionList.stream().map(sd-> context.getTableFieldInfoByName(sd.getDefault_table(), sd.getTable_field())).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList());
        if(tableFieldInfos.isEmpty()){
            // Filter dimensions are consulted only when none of the plain dimensions resolved.
            tableFieldInfos.addAll(currentIntention.getDimension_filter_list().stream().map(DimensionFilter::getDimension).map(sd-> context.getTableFieldInfoByName(sd.getDefault_table(), sd.getTable_field())).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toList()));
        }
        TableWidgetBean widget = context.getWidget();
        Map<String, WidgetDimensionBean> dimensions = widget.getDimensions();
        String metricId = null;
        String dimensionId = null;
        // Every dimension entry is visited, so when several qualify, the one seen last in map
        // iteration order wins for each id.
        for (Map.Entry<String, WidgetDimensionBean> dimensionBeanEntry : dimensions.entrySet()) {
            WidgetDimensionBean widgetDimensionBean = dimensionBeanEntry.getValue();
            if(WidgetDimensionUtils.isNumber(widgetDimensionBean.getType())){
                metricId=dimensionBeanEntry.getKey();
            }else if(!WidgetDimensionUtils.isDate(widgetDimensionBean)
                    && !WidgetDimensionUtils.isNumber(widgetDimensionBean.getType())
                    && existDimension(tableFieldInfos,widgetDimensionBean)){
                dimensionId = dimensionBeanEntry.getKey();
            }
        }
        // Both ids are required; this check runs before anything is removed or cloned, so an early
        // return logs the error and leaves the widget unchanged.
        if(metricId==null || dimensionId==null){
            FineLoggerFactory.getLogger().error("SerialLineWidgetColorAssembly: metricId or dimensionId is null");
            return;
        }

        removeTarget(dimensions, widget);

        //将dimensionId的id，复制到新的dimension中，然后放到dimensionGroup中

        WidgetDimensionBean widgetDimensionBean = dimensions.get(dimensionId);
        // The clone gets a fresh random UUID, so it sits beside the original in the dimension map
        // rather than replacing it.
        WidgetDimensionBean clonedDimension = widgetDimensionBean.clone();
        clonedDimension.setId(UUID.randomUUID().toString());
        dimensions.put(clonedDimension.getId(), clonedDimension);
        setDimensionGroupId(widget, clonedDimension, widgetDimensionBean);

        Map<String, GeomAttr> chartAttr = widget.getSettings().getChartAttr();

        // Chart attribute keys are dimension ids; keys with no matching dimension are skipped.
        for (Map.Entry<String, GeomAttr> chartAttrEntry : chartAttr.entrySet()) {
            String id = chartAttrEntry.getKey();
            WidgetDimensionBean dimensionBean = dimensions.get(id);
            if(dimensionBean==null){
                continue;
            }
            if(WidgetDimensionUtils.isNumber(dimensionBean.getType())){
                List<String> dimensionIds = new ArrayList<>();
                dimensionIds.add(clonedDimension.getId());
                // For each numeric dimension this replaces the colour dimension list with a
                // single-element list holding only the clone's id.
                chartAttrEntry.getValue().getColor().setDimensionIds(
                    dimensionIds
                );
            }
        }

        //从视图维度中删除分组类型为11的维度
        List<String> dimensionList = widget.getView().getDimension().stream().filter(viewDimensionId -> {
            // Ids are collected first and removed afterwards, so the view list is not modified
            // while it is being streamed.
            WidgetDimensionBean viewDimensionBean = dimensions.get(viewDimensionId);
            return viewDimensionBean != null && viewDimensionBean.getGroup().getType() == 11;
        }).collect(Collectors.toList());

        for (String viewDimensionId : dimensionList) {
            widget.getView().getDimension().remove(viewDimensionId);
        }


    }

    /**
     * Matches on field id; an empty field list always yields false, so no non-numeric dimension
     * qualifies.
     */
    private static boolean existDimension(List<TableFieldInfo> tableFieldInfos, WidgetDimensionBean widgetDimensionBean) {
        return tableFieldInfos.stream().anyMatch(tableFieldInfo-> StringUtils.equals(tableFieldInfo.getId(),widgetDimensionBean.getFieldId()));
    }

    /**
     * The group key is the clone's field id plus "_11". A field id of "f1" gives "f1_11". Because
     * put is used, an existing group under that key is overwritten.
     */
    private static void setDimensionGroupId(TableWidgetBean widget, WidgetDimensionBean clonedDimension, WidgetDimensionBean widgetDimensionBean) {
        Map<String, DimensionGroupIdBean> dimensionGroups = widget.getDimensionGroups();
        DimensionGroupIdBean dimensionGroupIdBean = new DimensionGroupIdBean();
        String groupKey = clonedDimension.getFieldId()+"_11";
        dimensionGroupIdBean.setGroup(groupKey);
        dimensionGroupIdBean.setDimensionIds(Arrays.asList(clonedDimension.getId(),widgetDimensionBean.getId()));
        dimensionGroups.put(groupKey, dimensionGroupIdBean);
    }

    /**
     * Removes every dimension whose field id is one of the two target-name ids, together with
     * matching dimension groups.
     */
    private static void removeTarget(Map<String, WidgetDimensionBean> dimensions, TableWidgetBean widget) {
        // 删除维度中对应的目标名称字段
        List<WidgetDimensionBean> widgetDimensionBeans = dimensions.values().stream().filter(dimensionBean -> StringUtils.equals(dimensionBean.getFieldId(), "spider_target-name-field-id") || StringUtils.equals(dimensionBean.getFieldId(), "direct_target-name-field-id")).collect(Collectors.toList());

        for (WidgetDimensionBean widgetDimensionBean : widgetDimensionBeans) {
            String spiderTargetDimensionId = widgetDimensionBean.getId();
            dimensions.remove(spiderTargetDimensionId);

            // Each removed dimension also removes the first group key that contains either
            // target-name id, so two such dimensions can remove up to two groups.
            Optional<String> spiderTargetGroupKeyOptional = widget.getDimensionGroups().keySet().stream().filter(dimensionGroupId -> dimensionGroupId.contains("spider_target-name-field-id") || dimensionGroupId.contains("direct_target-name-field-id")).findFirst();
            if (spiderTargetGroupKeyOptional.isPresent()) {
                String spiderTargetGroupKey = spiderTargetGroupKeyOptional.get();
                widget.getDimensionGroups().remove(spiderTargetGroupKey);
            }

        }
    }
}
