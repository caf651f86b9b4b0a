/*
 * Fills the widget's new-field list from its measures and from the dimensions that the context
 * reports as measure fields. assemble first appends one field per widget measure, typed either
 * with the fixed count type or from the context's table field info, and then addMeasureNewField
 * walks the dimension map. For each measure dimension it reuses or creates a field, copies
 * properties from the measure value found by the dimension name, and adds the field and the fields
 * it targets, skipping ids already in the list. Targets are found on one of two paths: when DC
 * fields are present, they come from the report pool's measures with no recursion; otherwise only
 * calculated targets are added, and their own targets are followed recursively.
 */
package com.solberix.plugin.conversation.widget.generate.assembly;

import com.solberix.dashboard.api.bean.measure.MeasureValueBean;
import com.solberix.dashboard.api.bean.widget.dimension.WidgetDimensionBean;
import com.solberix.dashboard.api.bean.widget.field.FieldGroupMeasuresValue;
import com.solberix.dashboard.api.bean.widget.field.WidgetBeanField;
import com.solberix.dashboard.api.bean.widget.field.WidgetMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.AbstractMeasureBean;
import com.solberix.dashboard.api.bean.widget.field.measure.BIBusinessModelMeasureBean;
import com.solberix.dashboard.api.bean.widget.table.TableWidgetBean;
import com.solberix.dashboard.utils.MeasureUtils;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

@AutoBind
public class WidgetNewFieldsAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        List<WidgetBeanField> newFields = currentWidget.getNewFields();
        // Fields built from widget measures are appended directly with no id check; only the later
        // dimension pass checks ids against the list.
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            WidgetBeanField field = new WidgetBeanField();
            field.setId(widgetMeasure.getId());
            field.setGroup(widgetMeasure.getGroup());
            if (MeasureUtils.isNewCountField((widgetMeasure.getId()))) {
                // 说明是数值
                field.setType(64);
            } else {
                // Every non-count measure must have table field info in the context, and a missing
                // id aborts the whole assembly with a RuntimeException naming that id.
                TableFieldInfo tableFieldInfo = context.getTableFieldInfoById(widgetMeasure.getId()).orElseThrow(() -> new RuntimeException("getTableFieldInfoById not present for ID: " + widgetMeasure.getId()));
                field.setType((tableFieldInfo.getType()));
            }
            // The detail filter is copied only when set, so the new field keeps its own default
            // otherwise.
            if (widgetMeasure.getDetailFilter() != null) {
                field.setDetailFilter(widgetMeasure.getDetailFilter());
            }
            newFields.add(field);
        }
        // Runs after the measure loop so that the dimension pass can find and reuse, by id, the
        // fields just added.
        addMeasureNewField(context);
    }

    /**
     * For each dimension whose name is a measure field, reuses the first list entry whose id
     * equals the dimension's field id, or builds a fresh one, then fills it from the measure value
     * and adds it and its measure-field targets. A reused field is already in the list, so the add
     * at the end matters only for a freshly created one.
     */
    private void addMeasureNewField(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();
        List<WidgetBeanField> newFields = currentWidget.getNewFields();
        currentWidget.getDimensions().forEach((key, dimensionBean) -> {
            //指标字段
            if (context.isMeasureField(dimensionBean.getName())) {
                WidgetBeanField newField = newFields.stream().filter(f -> f.getId().equals(dimensionBean.getFieldId())).findFirst().orElseGet(() -> createNewField(dimensionBean));
                updateFieldWithMeasureInfo(context, dimensionBean, newField);
                // Target ids are read after updateFieldWithMeasureInfo because that call sets them
                // from the measure bean; a field it does not fill keeps whatever target ids it
                // had.
                List<String> targetIds = newField.getTargetIds();
                List<WidgetBeanField> targetNewFieldList = getTargetNewFieldList(context, targetIds);
                // The recursive target additions inside updateFieldWithMeasureInfo can enter the
                // list before this field does, so the order is those targets, then this field,
                // then the list built above, and each add skips ids already present.
                addFieldToNewFields(newFields, newField);
                targetNewFieldList.forEach(targetNewField -> addFieldToNewFields(newFields, targetNewField));
            }
        });
    }

    @NotNull
    private List<WidgetBeanField> getTargetNewFieldList(WidgetGenerationContext context, List<String> targetIds) {
        List<WidgetBeanField> targetNewFieldList = new ArrayList<>();
        for (String targetId : ListUtils.emptyIfNull(targetIds)) {
            if (context.isMeasureFieldById(targetId)) {
                WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(targetId, context.getTableFieldInfoById(targetId).orElseThrow(()-> new RuntimeException("getTableFieldInfoById not present for ID: " + targetId)));
                WidgetBeanField targetNewField = createNewField(widgetDimensionBean);
                targetNewField.setType(widgetDimensionBean.getType());
                updateFieldWithMeasureInfo(context, widgetDimensionBean, targetNewField);
                targetNewFieldList.add(targetNewField);
            }
        }
        return targetNewFieldList;
    }

    /**
     * Looks up the measure value by the dimension's name; with no value, or a value of neither
     * handled kind, the field is left unchanged. An AbstractMeasureBean copies calculation,
     * naming, targets, source and filter and then pulls in its target fields, while a value whose
     * class simple name contains BIBusinessModelMeasureBean copies only type and name.
     */
    private void updateFieldWithMeasureInfo(WidgetGenerationContext context, WidgetDimensionBean dimensionBean, WidgetBeanField newField) {
        context.getMeasureValue(dimensionBean.getName())
                .ifPresent(measureValueBean -> {
                    if (measureValueBean.getValue() instanceof AbstractMeasureBean) {
                        AbstractMeasureBean measureBean = (AbstractMeasureBean) measureValueBean.getValue();
                        newField.setType(measureBean.getType());
                        newField.setCalculate(measureBean.getCalculate());
                        newField.setCopied(measureBean.isCopied());
                        newField.setName(measureBean.getName());
                        newField.setTransferName(measureBean.getTransferName());
                        newField.setTargetIds(measureBean.getTargetIds());
                        newField.setSource(measureBean.getSource());
                        newField.setFilter(measureBean.getFilter());
                        // Adds targets straight into the widget's new fields, apart from the
                        // caller's own target handling.
                        addTargetWidgetBeanField(context, measureBean, context.getWidget().getNewFields());
                    } else if (measureValueBean.getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                        BIBusinessModelMeasureBean measureBean = (BIBusinessModelMeasureBean) measureValueBean.getValue();
                        newField.setType(measureBean.getType());
                        newField.setName(measureBean.getName());
                    }
                });
    }

    /**
     * Dedupes by id with StringUtils.equals, so the first field added for an id stays and later
     * ones with that id are dropped even if their other properties differ.
     */
    private void addFieldToNewFields(List<WidgetBeanField> newFields, WidgetBeanField newField) {

        if (newFields.stream().noneMatch(f -> StringUtils.equals(f.getId(),newField.getId()))) {
            newFields.add(newField);
        }
    }

    /**
     * With DC fields in the context, targets are resolved from the report pool's measures and
     * added without recursion. Otherwise a target is added only if the context has table field
     * info for it and its type is calculated, and the measure value found by that target's name is
     * then followed for its own targets. Example: if A targets B (calculated) and C (not
     * calculated), and B targets D (calculated), then B and D are added and C is not.
     */
    private void addTargetWidgetBeanField(WidgetGenerationContext context, AbstractMeasureBean measureBean, List<WidgetBeanField> newFields) {
        List<String> targetIds = ListUtils.emptyIfNull(measureBean.getTargetIds());
        if (context.containsDCFields()) {
            addTargetWidgetBeanField(context, targetIds, newFields);
            return;
        }
        for (String targetId : targetIds) {
            Optional<TableFieldInfo> targetFieldOpt = context.getTableFieldInfoById(targetId);
            if (targetFieldOpt.isPresent() && SchemaUtil.isCalculate(targetFieldOpt.get().getType())) {
                TableFieldInfo tableFieldInfo = targetFieldOpt.get();
                WidgetBeanField targetWidgetBeanField = createTargetWidgetBeanField(context, tableFieldInfo);
                addFieldToNewFields(newFields, targetWidgetBeanField);
                // 递归查找
                context.getMeasureValue(tableFieldInfo.getName())
                        .filter(measureValueBean -> measureValueBean.getValue() instanceof AbstractMeasureBean)
                        .ifPresent(measureValueBean -> addTargetWidgetBeanField(context, (AbstractMeasureBean) measureValueBean.getValue(), newFields));
            }
        }
    }

    /**
     * Adds every target id that matches a measure in the report pool's data pool, whatever its
     * type; ids with no match are skipped.
     */
    private void addTargetWidgetBeanField(WidgetGenerationContext context, List<String> targetIds, List<WidgetBeanField> newFields) {
        for (String targetId : targetIds) {
            Optional<TableFieldInfo> targetFieldOpt = getTableFieldInfoById(context, targetId);
            if (targetFieldOpt.isPresent() && context.containsDCFields()) {
                TableFieldInfo tableFieldInfo = targetFieldOpt.get();
                WidgetBeanField targetWidgetBeanField = createTargetWidgetBeanField(context, tableFieldInfo);
                addFieldToNewFields(newFields, targetWidgetBeanField);
            }
        }
    }

    /**
     * Builds table field info from the first data-pool measure whose index id equals the field id,
     * taking name and type from its measure value; the result is empty when no measure matches.
     */
    private Optional<TableFieldInfo> getTableFieldInfoById(WidgetGenerationContext context, String fieldId) {
        return context.getCurrentReportPool().getDataPool().getMeasures().stream().filter(m -> StringUtils.equals(m.getMeasureIndex().getMeasureId(), fieldId)).findFirst().map(m -> {
            MeasureValueBean measureValue = m.getMeasureValue();
            TableFieldInfo tableFieldInfo = new TableFieldInfo();
            tableFieldInfo.setId(fieldId);
            tableFieldInfo.setName(measureValue.getValue().getName());
            tableFieldInfo.setType(measureValue.getValue().getType());
            return tableFieldInfo;
        });
    }

    /**
     * Only the id is always set; the other properties come from the measure value found by the
     * info's name, using the same two kinds as updateFieldWithMeasureInfo, and stay at their
     * defaults when there is none.
     */
    private WidgetBeanField createTargetWidgetBeanField(WidgetGenerationContext context, TableFieldInfo tableFieldInfo) {
        WidgetBeanField targetWidgetBeanField = new WidgetBeanField();
        targetWidgetBeanField.setId(tableFieldInfo.getId());
        Optional<MeasureValueBean> measureValueOpt = context.getMeasureValue(tableFieldInfo.getName());
        measureValueOpt.ifPresent(measureValueBean -> {
            if (measureValueBean.getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean calMeasureBean = (AbstractMeasureBean) measureValueBean.getValue();
                targetWidgetBeanField.setType(calMeasureBean.getType());
                targetWidgetBeanField.setCalculate(calMeasureBean.getCalculate());
                targetWidgetBeanField.setCopied(calMeasureBean.isCopied());
                targetWidgetBeanField.setName(calMeasureBean.getName());
                targetWidgetBeanField.setTransferName(calMeasureBean.getTransferName());
                targetWidgetBeanField.setTargetIds(calMeasureBean.getTargetIds());
                targetWidgetBeanField.setSource(calMeasureBean.getSource());
                targetWidgetBeanField.setFilter(calMeasureBean.getFilter());
            } else if (measureValueBean.getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean measureBean = (BIBusinessModelMeasureBean) measureValueBean.getValue();
                targetWidgetBeanField.setType(measureBean.getType());
                targetWidgetBeanField.setName(measureBean.getName());
            }
        });
        return targetWidgetBeanField;
    }

    /**
     * Sets only the id and the group map and leaves the type to the caller; used both for
     * dimensions with no matching field and for target fields.
     */
    private WidgetBeanField createNewField(WidgetDimensionBean dimensionBean) {
        WidgetBeanField newField = new WidgetBeanField();
        newField.setId(dimensionBean.getFieldId());

        newField.setGroup(getWidgetMeasure(dimensionBean));
        return newField;
    }

    /**
     * Produces a one-entry group map keyed summary_ plus the dimension's group type, whose value
     * holds a one-entry cal map keyed cal_ plus the calculation type, with both values otherwise
     * empty. Example: group type 2 and calculation type 0 give {summary_2: {cal: {cal_0: {}}}}.
     * The dimension's group and calculation must both be non-null.
     */
    private Map<String, FieldGroupMeasuresValue> getWidgetMeasure(
                                                                 WidgetDimensionBean widgetDimensionBean) {
        Map<String, FieldGroupMeasuresValue> groupMap = new HashMap<>();
        int summaryType = widgetDimensionBean.getGroup().getType();
        String measureKey = "summary_" + summaryType;

        FieldGroupMeasuresValue measuresValue = new FieldGroupMeasuresValue();

        Map<String, FieldGroupMeasuresValue> calMap = new HashMap<>();
        int calculationType = widgetDimensionBean.getCalculation().getType();
        String calculationKey = "cal_" + calculationType;
        FieldGroupMeasuresValue calValue = new FieldGroupMeasuresValue();
        calMap.put(calculationKey, calValue);

        measuresValue.setCal(calMap);
        groupMap.put(measureKey, measuresValue);
        return groupMap;
    }
}
