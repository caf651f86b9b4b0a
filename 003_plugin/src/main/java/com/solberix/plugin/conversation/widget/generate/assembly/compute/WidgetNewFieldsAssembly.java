/*
 * Fills the widget's new-field list, appending to the list it already holds: first one field per
 * measure, then fields for the dimensions the context marks as measures. A measure field's type
 * comes from the schema, or is fixed for new count fields. Each measure dimension reuses the field
 * with its id or gets a new one, is filled from the context's measure value, and has its
 * calculated target fields added. Target fields are followed through their own targets, except
 * when the context contains DC fields, where only direct targets are resolved from the current
 * report pool's measures. Every addition after the measure loop goes through an id check.
 */
package com.solberix.plugin.conversation.widget.generate.assembly.compute;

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
import com.solberix.plugin.conversation.widget.generate.assembly.WidgetComputationalAssembly;
import com.solberix.plugin.conversation.widget.generate.utils.WidgetGeneratorUtils;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 处理表格新字段
 */
@AutoBind
public class WidgetNewFieldsAssembly implements WidgetComputationalAssembly {
    @Override
    public void assemble(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();
        List<WidgetMeasureBean> widgetMeasures = currentWidget.getWidgetMeasures();
        List<WidgetBeanField> newFields = currentWidget.getNewFields();

        // These appends do not check ids. A non-count measure whose id has no schema entry throws
        // a RuntimeException, which stops the whole assembly.
        for (WidgetMeasureBean widgetMeasure : widgetMeasures) {
            WidgetBeanField field = new WidgetBeanField();
            field.setId(widgetMeasure.getId());
            field.setGroup(widgetMeasure.getGroup());
            if (MeasureUtils.isNewCountField(widgetMeasure.getId())) {
                field.setType(64);
            } else {
                TableFieldInfo tableFieldInfo = context.getTableFieldInfoById(widgetMeasure.getId())
                        .orElseThrow(() -> new RuntimeException("getTableFieldInfoById not present for ID: " + widgetMeasure.getId()));
                field.setType(tableFieldInfo.getType());
            }
            if (widgetMeasure.getDetailFilter() != null) {
                field.setDetailFilter(widgetMeasure.getDetailFilter());
            }
            newFields.add(field);
        }
        // Runs after the measure loop so the dimension pass can find, by id, the fields the loop
        // just added.
        addMeasureNewField(context);
    }


    /**
     * For each dimension whose name the context marks as a measure, finds the listed field with
     * the same field id or builds one. It fills that field from the measure metadata, then adds it
     * and any measure-typed targets whose ids are not yet listed.
     */
    private void addMeasureNewField(WidgetGenerationContext context) {
        TableWidgetBean currentWidget = context.getWidget();
        List<WidgetBeanField> newFields = currentWidget.getNewFields();
        currentWidget.getDimensions().forEach((key, dimensionBean) -> {
            // 计算指标的目标字段
            if (MeasureUtils.isTargetNameField(dimensionBean.getFieldId())) {
                // return exits only this lambda call, so iteration moves on to the next dimension.
                return;
            }

            // 计算指标
            if (context.isMeasureField(dimensionBean.getName())) {
                // 复用 newFields 中同字段id的元素，找不到则新建
                WidgetBeanField newField = newFields.stream()
                        .filter(f -> f.getId().equals(dimensionBean.getFieldId()))
                        .findFirst()
                        .orElseGet(() -> createNewField(dimensionBean));
                // The update must come before reading target ids: a freshly created field has none
                // until they are copied from the measure metadata here.
                updateFieldWithMeasureInfo(context, dimensionBean, newField);

                List<String> targetIds = newField.getTargetIds();
                List<WidgetBeanField> targetNewFieldList = getTargetNewFieldList(context, targetIds);

                // A reused field is already listed and is skipped by the id check; a new one is
                // appended before its targets.
                addFieldToNewFields(newFields, newField);
                targetNewFieldList.forEach(targetNewField -> addFieldToNewFields(newFields, targetNewField));
            }

        });
    }

    //如果有目标字段 目标字段也是计算字段类型
    @NotNull
    private List<WidgetBeanField> getTargetNewFieldList(WidgetGenerationContext context, List<String> targetIds) {
        // Null target ids count as empty. Only targets the context recognizes as measures by id
        // get a field: it is built from a default dimension for that schema entry, typed from it,
        // then enriched from its measure value, which may override the type. A measure target with
        // no schema entry throws.
        List<WidgetBeanField> targetNewFieldList = new ArrayList<>();
        for (String targetId : ListUtils.emptyIfNull(targetIds)) {
            if (context.isMeasureFieldById(targetId)) {
                WidgetDimensionBean widgetDimensionBean = WidgetGeneratorUtils.buildDefaultWidgetDimensionBean(
                        targetId,
                        context.getTableFieldInfoById(targetId).orElseThrow(() -> new RuntimeException("getTableFieldInfoById not present for ID: " + targetId))
                );
                WidgetBeanField targetNewField = createNewField(widgetDimensionBean);
                targetNewField.setType(widgetDimensionBean.getType());
                updateFieldWithMeasureInfo(context, widgetDimensionBean, targetNewField);
                targetNewFieldList.add(targetNewField);
            }
        }
        return targetNewFieldList;
    }

    /**
     * With no measure value for the dimension's field id, the field is left as built. For an
     * AbstractMeasureBean it copies type, calculation, naming, target and filter details, passes
     * the transfer name through removeUUIDSuffix, and adds that measure's target fields to the
     * widget's list. For a value whose class simple name contains BIBusinessModelMeasureBean, only
     * type and name are set, after a cast.
     */
    private void updateFieldWithMeasureInfo(WidgetGenerationContext context, WidgetDimensionBean dimensionBean, WidgetBeanField newField) {
        context.getMeasureValue(dimensionBean.getFieldId()).ifPresent(measureValueBean -> {
            //此计算指标的元数据类型
            if (measureValueBean.getValue() instanceof AbstractMeasureBean) {
                AbstractMeasureBean measureBean = (AbstractMeasureBean) measureValueBean.getValue();
                newField.setType(measureBean.getType());
                newField.setCalculate(measureBean.getCalculate());
                newField.setCopied(measureBean.isCopied());
                newField.setName(measureBean.getName());
                newField.setTransferName(WidgetGeneratorUtils.removeUUIDSuffix(measureBean.getTransferName()));
                newField.setTargetIds(measureBean.getTargetIds());
                newField.setSource(measureBean.getSource());
                newField.setFilter(measureBean.getFilter());
                addTargetWidgetBeanField(context, measureBean, context.getWidget().getNewFields());
            }
            // 自助模型字段
            else if (measureValueBean.getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean measureBean = (BIBusinessModelMeasureBean) measureValueBean.getValue();
                newField.setType(measureBean.getType());
                newField.setName(measureBean.getName());
            }
        });
    }

    /**
     * Keeps ids unique within the list: the first field added for an id stays, and any later field
     * with that id is dropped.
     */
    private void addFieldToNewFields(List<WidgetBeanField> newFields, WidgetBeanField newField) {
        if (newFields.stream().noneMatch(f -> StringUtils.equals(f.getId(), newField.getId()))) {
            newFields.add(newField);
        }
    }

    /**
     * Without DC fields, each target id not yet listed is checked against the schema. If its type
     * is calculated, a target field is added and the method recurses into that target's own
     * targets, so a chain A to B to C adds B, then C. Because each target is added before
     * recursing, an id already listed stops the descent, which also ends any cycle.
     */
    private void addTargetWidgetBeanField(WidgetGenerationContext context, AbstractMeasureBean measureBean, List<WidgetBeanField> newFields) {
        List<String> targetIds = ListUtils.emptyIfNull(measureBean.getTargetIds());
        if (context.containsDCFields()) {
            addTargetWidgetBeanField(context, targetIds, newFields);
            return;
        }
        for (String targetId : targetIds) {
            if (newFields.stream().noneMatch(f -> StringUtils.equals(f.getId(), targetId))) {
                Optional<TableFieldInfo> targetFieldOpt = context.getTableFieldInfoById(targetId);
                if (targetFieldOpt.isPresent() && SchemaUtil.isCalculate(targetFieldOpt.get().getType())) {
                    // 计算类型目标字段的元数据
                    TableFieldInfo tableFieldInfo = targetFieldOpt.get();
                    // 将目标字段的计算指标信息 转成前端期望的目标计算字段格式
                    WidgetBeanField targetWidgetBeanField = createTargetWidgetBeanField(context, tableFieldInfo);
                    addFieldToNewFields(newFields, targetWidgetBeanField);
                    // 继续寻找目标计算字段的 目标计算字段
                    context.getMeasureValue(tableFieldInfo.getId())
                            .filter(measureValueBean -> measureValueBean.getValue() instanceof AbstractMeasureBean)
                            .ifPresent(measureValueBean ->
                                    addTargetWidgetBeanField(context, (AbstractMeasureBean) measureValueBean.getValue(), newFields));
                }
            }
        }
    }

    // 含 DC 字段时，从数据池的指标中获取目标字段
    private void addTargetWidgetBeanField(WidgetGenerationContext context, List<String> targetIds, List<WidgetBeanField> newFields) {
        // Target ids are looked up among the current report pool's data-pool measures and skipped
        // when absent. Unlike the schema path, their type is not checked.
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
     * Builds a TableFieldInfo from the first pool measure whose measure id equals fieldId, taking
     * name and type from its measure value; it is empty when no measure matches.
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

    //计算字段的目标字段
    private WidgetBeanField createTargetWidgetBeanField(WidgetGenerationContext context, TableFieldInfo tableFieldInfo) {
        // With no measure value, or a value of neither recognized kind, the returned field carries
        // only its id. Unlike updateFieldWithMeasureInfo, the transfer name is copied unchanged
        // and no targets are followed.
        WidgetBeanField targetWidgetBeanField = new WidgetBeanField();
        targetWidgetBeanField.setId(tableFieldInfo.getId());

        Optional<MeasureValueBean> measureValueOpt = context.getMeasureValue(tableFieldInfo.getId());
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
            }
            // 自助模型字段
            else if (measureValueBean.getValue().getClass().getSimpleName().contains("BIBusinessModelMeasureBean")) {
                BIBusinessModelMeasureBean measureBean = (BIBusinessModelMeasureBean) measureValueBean.getValue();
                targetWidgetBeanField.setType(measureBean.getType());
                targetWidgetBeanField.setName(measureBean.getName());
            }
        });

        return targetWidgetBeanField;
    }

    //新增一个不存在的指标字段
    private WidgetBeanField createNewField(WidgetDimensionBean dimensionBean) {
        // Type, names and targets are left unset here, to be filled by updateFieldWithMeasureInfo.
        WidgetBeanField newField = new WidgetBeanField();
        newField.setId(dimensionBean.getFieldId());
        newField.setGroup(getWidgetMeasure(dimensionBean));
        return newField;
    }

    /**
     * Builds a nested one-entry map: group type 2 and calculation type 0 give summary_2 mapped to
     * a value whose cal map holds cal_0 with a new FieldGroupMeasuresValue.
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
