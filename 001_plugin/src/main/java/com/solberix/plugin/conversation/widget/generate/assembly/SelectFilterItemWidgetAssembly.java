/*
 * Adds a filter item chosen in the conversation to the widget being generated as a dimension keyed
 * by the item id, and appends that id to the widget's result filter list. When the widget has a
 * measure list, it also makes sure a measure entry exists for the item's field. Without a current
 * item in the context, nothing is changed. The assembly is bound to SelectFilterItem behaviours
 * and reports -1 as its assemble order.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.dimension.group.TypeGroupBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.query.WidgetSaveExtraInfoBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.CalculateMetric;
import com.solberix.plugin.conversation.model.bi.widget.behaviour.SelectFilterItem;
import com.solberix.plugin.conversation.type.ChartType;
import com.solberix.plugin.conversation.util.ConversationSubjectUtil;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class SelectFilterItemWidgetAssembly implements BehaviourWidgetAssembly<SelectFilterItem> {

    @Override
    public void assemble(WidgetGenerationContext context, SelectFilterItem selectFilterItem, ChartType chartType) {
        Optional<WidgetGenerationContext.CurrentItemContext> optionalCurrentItemContext = context.getCurrentItemContext();
        if (!optionalCurrentItemContext.isPresent()) {
            return;
        }
        WidgetGenerationContext.CurrentItemContext currentItemContext = optionalCurrentItemContext.get();
        String itemId = currentItemContext.getCurrentItemId();
        TableWidgetBean currentWidget = context.getWidget();
        TableFieldInfo tableFieldInfo = currentItemContext.getCurrentItemTableFieldInfo();
        // The table name is set only when neither the subject id nor the field type counts as DC
        // according to the utility checks.
        if (!ConversationSubjectUtil.isDCSubjectId(context.getSubjectId()) && !SchemaUtil.isDCField(tableFieldInfo.getType())) {
            WidgetGeneratorUtils.setTableName(currentWidget, context, tableFieldInfo);
        }
        Map<String, WidgetDimensionBean> dimensions = currentWidget.getDimensions();
        WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(itemId, tableFieldInfo);
        // A metric or calculated field gets a group of type -1, unless the behaviour also carries
        // a CalculateMetric. In that case the default group from buildDefaultWidgetDimensionBean
        // is kept.
        if (SchemaUtil.isMetricOrCalculate(tableFieldInfo.getType())
                && selectFilterItem.getAnalysisBehaviours().stream().noneMatch(b -> b instanceof CalculateMetric)) {
            TypeGroupBean typeGroupBean = new TypeGroupBean();
            typeGroupBean.setType(-1);
            widgetDimensionBean.setGroup(typeGroupBean);
        }
        // put overwrites any dimension already stored under the same item id.
        dimensions.put(itemId, widgetDimensionBean);
        WidgetSaveExtraInfoBean saveExtraInfo = currentWidget.getSaveExtraInfo();
        WidgetGeneratorUtils.setWidgetExtraInfo(context, saveExtraInfo, tableFieldInfo);
        // The id is appended without checking for an existing entry, so assembling the same item
        // twice lists it twice.
        setResultFilter(currentWidget, itemId);
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        // With no measure list, the measure step is skipped entirely.
        if (widgetMeasures != null) {
            // Counter fields get a measure keyed by the dimension's field id, with one group entry
            // named from its counter dependency. For example, a counterDep of 2 gives
            // "counterDep_2". An entry with the same id is never added a second time.
            if (SchemaUtil.isCounter(tableFieldInfo.getType())) {
                if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                    Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                    group.put("counterDep_" + widgetDimensionBean.getCounterDep(), new FieldGroupMeasuresValue());
                    widgetMeasureBean.setGroup(group);
                    widgetMeasures.add(widgetMeasureBean);
                }
            } else if (SchemaUtil.isCalculate(tableFieldInfo.getType())
                    && selectFilterItem.getAnalysisBehaviours().stream().noneMatch(b -> b instanceof CalculateMetric)) {
                if (widgetMeasures.stream().noneMatch(m -> StringUtils.equals(m.getId(), widgetDimensionBean.getFieldId()))) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setId(widgetDimensionBean.getFieldId());
                    Map<String, FieldGroupMeasuresValue> group = new HashMap<>();
                    group.put("summary_-1", new FieldGroupMeasuresValue());
                    widgetMeasureBean.setGroup(group);
                    widgetMeasures.add(widgetMeasureBean);
                }
            } else {
                // This branch matches on the table field's id rather than the dimension's field
                // id. A missing entry is added with an empty group.
                Optional<WidgetMeasureBean> optionalWidgetMeasureBean = widgetMeasures.stream().filter(widgetMeasureBean -> widgetMeasureBean.getId().equals(tableFieldInfo.getId())).findFirst();
                if (!optionalWidgetMeasureBean.isPresent()) {
                    WidgetMeasureBean widgetMeasureBean = new WidgetMeasureBean();
                    widgetMeasureBean.setGroup(new HashMap<>());
                    widgetMeasureBean.setId(tableFieldInfo.getId());
                    widgetMeasures.add(widgetMeasureBean);
                }
            }
        }
    }

    /**
     * The widget's own list is appended to when present. Otherwise a new one-element list is
     * created and set on the widget.
     */
    private static void setResultFilter(TableWidgetBean currentWidget, String dimensionId) {
        List<String> resultFilter = currentWidget.getResultFilter();
        if (resultFilter != null) {
            resultFilter.add(dimensionId);
        } else {
            resultFilter = new ArrayList<>();
            resultFilter.add(dimensionId);
            currentWidget.setResultFilter(resultFilter);
        }
    }


    @Override
    public int getAssembleOrder() {
        return -1;
    }

    @Override
    public Class<SelectFilterItem> getBehaviourClass() {
        return SelectFilterItem.class;
    }
}
