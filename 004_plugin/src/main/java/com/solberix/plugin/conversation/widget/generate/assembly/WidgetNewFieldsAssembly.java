/*
 * Fills the widget's newFields list. Each widget measure becomes a field, typed either by the
 * fixed code 64 for new count fields or by its table field info. Then each dimension whose name is
 * a measure field is merged in, and its measure's settings are copied onto it. For calculated
 * measures, the fields they target are appended as well. Without DC fields, this recurses through
 * chains of calculated measures. With DC fields, it resolves targets one level deep from the
 * report pool. Fields are de-duplicated by id, and the list returned by getNewFields is mutated in
 * place.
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
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.util.SchemaUtil;
import com.solberix.plugin.conversation.widget.generate.WidgetGenerationContext;
import com.fr.stable.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.ListUtils;

@AutoBind
public class WidgetNewFieldsAssembly implements WidgetComputationalAssembly {

    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();

        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        List<WidgetBeanField> newFields = currentWidget.getNewFields();
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            WidgetBeanField field = new WidgetBeanField();
            field.setId(widgetMeasure.getId());
            field.setGroup(widgetMeasure.getGroup());
            // New count fields have no table field info, so they get the fixed type 64 instead of
            // a lookup.
            if (MeasureUtils.isNewCountField(widgetMeasure.getId())) {
                //插入的一个计算组件
                field.setType(64);
            } else {
                // Any other measure must resolve to table field info; a missing id aborts
                // generation with a RuntimeException naming that id.
                TableFieldInfo tableFieldInfo = context.getTableFieldInfoById(widgetMeasure.getId()).orElseThrow(() -> new RuntimeException("getTableFieldInfoById not present for ID: " + widgetMeasure.getId()));
                field.setType(tableFieldInfo.getType());
            }
            // The detail filter is copied only when present, so a null filter never replaces a
            // field's existing default.
            if (widgetMeasure.getDetailFilter() != null) {
                field.setDetailFilter(widgetMeasure.getDetailFilter());
            }
            newFields.add(field);
        }
        // This must run after the loop: it first looks up fields already created for measures
        // before creating new ones.
        addMeasureNewField(context);
    }

    private void addMeasureNewField(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();

        List<WidgetBeanField> newFields = currentWidget.getNewFields();

        currentWidget.getDimensions().forEach((key, dimensionBean) -> {
            // Only dimensions whose name the context knows as a measure are turned into fields;
            // plain dimensions are skipped.
            if (context.isMeasureField(dimensionBean.getName())) {
                // A field already built from a widget measure with the same field id is reused and
                // enriched. Only when none exists is a fresh one created from the dimension.
                WidgetBeanField newField = newFields.stream()
                        .filter(f -> f.getId().equals(dimensionBean.getFieldId()))
                        .findFirst()
                        .orElseGet(() -> createNewField(dimensionBean));

                updateFieldWithMeasureInfo(context, dimensionBean, newField);
                // For a reused field this is a no-op, since a field with its id is already listed.
                addFieldToNewFields(newFields, newField);
            }
        });
    }

    /**
     * Copies the measure named by the dimension onto the field. An AbstractMeasureBean supplies
     * the full set of attributes and then pulls in its target fields. A BIBusinessModelMeasureBean
     * supplies only type and name. A missing or other kind of value leaves the field as it was.
     */
    private void updateFieldWithMeasureInfo(WidgetGenerationContext context, WidgetDimensionBean dimensionBean,
                                            WidgetBeanField newField) {
        context.getMeasureValue(dimensionBean.getName()).ifPresent(measureValueBean -> {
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
                addTargetWidgetBeanField(context, measureBean, context.getWidget().getNewFields());
            } else if (measureValueBean.getValue() instanceof BIBusinessModelMeasureBean) {
                BIBusinessModelMeasureBean measureBean = (BIBusinessModelMeasureBean) measureValueBean.getValue();
                newField.setType(measureBean.getType());
                newField.setName(measureBean.getName());
            }
        });
    }

    /**
     * De-duplicates by id. A later field with an id already in the list is dropped rather than
     * replacing the earlier one.
     */
    private void addFieldToNewFields(List<WidgetBeanField> newFields, WidgetBeanField newField) {
        if (newFields.stream().noneMatch(f -> StringUtils.equals(f.getId(), newField.getId()))) {
            newFields.add(newField);
        }
    }

    /**
     * A null targetIds list is treated as empty.
     */
    private void addTargetWidgetBeanField(WidgetGenerationContext context, AbstractMeasureBean measureBean, List<WidgetBeanField> newFields) {
        List<String> targetIds = ListUtils.emptyIfNull(measureBean.getTargetIds());
        // With DC fields present, targets are resolved from the report pool by the list overload,
        // which does not recurse.
        if (context.containsDCFields()) {
            addTargetWidgetBeanField(context, targetIds, newFields);
            return;
        }
        for (String targetId : targetIds) {
            Optional<TableFieldInfo> targetFieldOpt = context.getTableFieldInfoById(targetId);
            // Only targets known to the context and of a calculated type are added. Other targets,
            // such as plain fields, are not turned into new fields here.
            if (targetFieldOpt.isPresent() && SchemaUtil.isCalculate(targetFieldOpt.get().getType())) {
                TableFieldInfo tableFieldInfo = targetFieldOpt.get();

                WidgetBeanField targetWidgetBeanField = createTargetWidgetBeanField(context, tableFieldInfo);
                addFieldToNewFields(newFields, targetWidgetBeanField);

                // Recurses into the target's own targets. For example, if A targets B and B
                // targets C, with B and C both calculated, fields for B and then C are appended.
                context.getMeasureValue(tableFieldInfo.getName())
                        .filter(measureValueBean -> measureValueBean.getValue() instanceof AbstractMeasureBean)
                        .ifPresent(measureValueBean -> addTargetWidgetBeanField(context, (AbstractMeasureBean) measureValueBean.getValue(), newFields));
            }
        }
    }

    /**
     * Adds one field for each target id found among the report pool's measures, without filtering
     * on type.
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
     * Builds table field info from the first report-pool measure whose measure id equals fieldId,
     * taking name and type from its value. The result is empty when no measure matches.
     */
    private Optional<TableFieldInfo> getTableFieldInfoById(WidgetGenerationContext context, String fieldId) {
        return context.getCurrentReportPool().getDataPool().getMeasures().stream()
                .filter(m -> StringUtils.equals(m.getMeasureIndex().getMeasureId(), fieldId))
                .findFirst()
                .map(m -> {
                    MeasureValueBean measureValue = m.getMeasureValue();
                    TableFieldInfo tableFieldInfo = new TableFieldInfo();
                    tableFieldInfo.setId(fieldId);
                    tableFieldInfo.setName(measureValue.getValue().getName());
                    tableFieldInfo.setType(measureValue.getValue().getType());
                    return tableFieldInfo;
                });
    }


    /**
     * Only the id comes from the table field info. The rest is copied from the measure value found
     * by its name; if there is none, the field carries just the id.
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
            } else if (measureValueBean.getValue() instanceof BIBusinessModelMeasureBean) {
                BIBusinessModelMeasureBean measureBean = (BIBusinessModelMeasureBean) measureValueBean.getValue();
                targetWidgetBeanField.setType(measureBean.getType());
                targetWidgetBeanField.setName(measureBean.getName());
            }
        });

        return targetWidgetBeanField;
    }

    /**
     * Used for measure dimensions that have no field yet, so the new field takes the dimension's
     * field id.
     */
    private WidgetBeanField createNewField(WidgetDimensionBean dimensionBean) {
        WidgetBeanField newField = new WidgetBeanField();
        newField.setId(dimensionBean.getFieldId());
        newField.setGroup(getWidgetMeasure(dimensionBean));
        return newField;
    }

    /**
     * Builds a one-entry group map keyed by the dimension's group type, holding a one-entry cal
     * map keyed by its calculation type. For example, group type 2 and calculation type 0 give
     * {"summary_2": {cal: {"cal_0": {}}}}. Both the group and the calculation of the dimension
     * must be set.
     */
    private Map<String, FieldGroupMeasuresValue> getWidgetMeasure(WidgetDimensionBean widgetDimensionBean) {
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
