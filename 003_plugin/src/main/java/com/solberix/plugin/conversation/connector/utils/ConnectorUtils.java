/*
 * Flattens subject schema beans into the TableDetailBean list passed to the AI, with one bean per
 * table and one FieldInfoBean per field. The three entry points differ only in scope: every model
 * of a subject, only the models matching an id, or a single model. Each of them sends every table
 * through transferTableDetailBean. The fuzzy-match map is keyed by field id and marks which fields
 * get fuzzy matching.
 */
package com.solberix.plugin.conversation.connector.utils;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.copilot.FieldInfoBean;
import com.solberix.plugin.conversation.bean.copilot.TableDetailBean;
import com.fr.stable.StringUtils;
import com.fr.third.org.apache.commons.collections4.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ConnectorUtils {

    @NotNull
    public static List<TableDetailBean> getAITablesParams(SubjectSchemaBean subjectSchemaBean, Map<String, Boolean> fuzzMatchMap) {
        return subjectSchemaBean.getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .map(tableSchemaBean -> transferTableDetailBean(tableSchemaBean, fuzzMatchMap))
                .collect(Collectors.toList());
    }

    @NotNull
    public static List<TableDetailBean> getAITablesParams(SubjectSchemaBean subjectSchemaBean, String modelId, Map<String, Boolean> fuzzMatchMap) {
        return subjectSchemaBean.getModels().stream()
                .filter(m -> StringUtils.isEmpty(modelId) || StringUtils.equals(m.getModelId(), modelId))
                .flatMap(m -> m.getTables().stream())
                .map(s -> transferTableDetailBean(s, fuzzMatchMap))
                .collect(Collectors.toList());
    }

    @NotNull
    public static List<TableDetailBean> getAITablesParams(SubjectModelSchemaBean subjectModelSchemaBean, Map<String, Boolean> fuzzMatchMap) {
        List<TableDetailBean> tableDetailBeans = new ArrayList<>();
        for (TableSchemaBean table : subjectModelSchemaBean.getTables()) {
            TableDetailBean tableDetailBean = transferTableDetailBean(table, fuzzMatchMap);
            tableDetailBeans.add(tableDetailBean);
        }
        return tableDetailBeans;
    }

    @NotNull
    private static TableDetailBean transferTableDetailBean(TableSchemaBean table, Map<String, Boolean> fuzzMatchMap) {
        String tableName = table.getTableName();
        String tableId = table.getTableId();
        List<FieldInfoBean> fieldInfoBeans = new ArrayList<>();
        for (TableFieldDataBean field : table.getFields()) {
            // A missing field type becomes an empty string, so name() is never called on null.
            String fieldType = field.getFieldType() == null ? "" : field.getFieldType().name();
            FieldInfoBean fieldInfoBean = new FieldInfoBean();
            fieldInfoBean.setId(field.getFieldData().getField().getId());
            fieldInfoBean.setName(field.getFieldData().getField().getName());
            fieldInfoBean.setType(fieldType);
            // Fields that are absent from the map default to no fuzzy matching.
            fieldInfoBean.setFuzzMatch(fuzzMatchMap.getOrDefault(field.getFieldData().getField().getId(), false));
            fieldInfoBean.setTransferName(field.getFieldData().getField().getTransferName());
            // The field's sample values become its enums. A null list yields an empty one, and
            // duplicates are removed in first-seen order, so [a, b, a] becomes [a, b].
            List<Object> filterData = ListUtils.emptyIfNull(field.getFieldData().getData()).stream()
                    .distinct()
                    .collect(Collectors.toList());
            fieldInfoBean.setEnums(filterData);
            fieldInfoBeans.add(fieldInfoBean);
        }
        return new TableDetailBean(tableName, tableId, fieldInfoBeans);
    }

}
