/*
 * Turns a subject schema into the table description list sent to the AI service. Each table
 * becomes a map with "tableName" and "attributes". "attributes" is a list of field maps holding
 * "name" and, when the field has a type, "type". The second overload keeps only models whose id
 * equals modelId and builds the same maps.
 */
package com.solberix.plugin.conversation.connector.utils;

import com.solberix.plugin.conversation.bean.subject.FieldType;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ConnectorUtils {

    @NotNull
    public static List<Map<String, Object>> getAITablesParams(SubjectSchemaBean subjectSchemaBean) {
        // Tables from all models are flattened in model order; the same table name in two models
        // gives two entries.
        return subjectSchemaBean.getModels().stream()
                .flatMap(m -> m.getTables().stream())
                .map(table -> {
                    Map<String, Object> tableMap = new HashMap<>();
                    tableMap.put("tableName", table.getTableName());

                    // 构造字段属性
                    List<Map<String, String>> fields = new ArrayList<>();
                    for (TableFieldDataBean field : table.getFields()) {
                        Map<String, String> fieldMap = new HashMap<>();
                        // The name sent is the field's transfer name, reached through its field
                        // data.
                        fieldMap.put("name", field.getFieldData().getField().getTransferName());
                        FieldType fieldType = field.getFieldType();
                        // A field without a type still appears, with only the "name" key, e.g.
                        // {name=amount}.
                        if(fieldType != null){
                            // Enum name() gives the constant's identifier as the type string.
                            fieldMap.put("type", fieldType.name());
                        }
                        fields.add(fieldMap);
                    }
                    // A table with no fields still gets an entry, with an empty attributes list.
                    tableMap.put("attributes", fields);
                    return tableMap;
                }).collect(Collectors.toList());
    }

    @NotNull
    public static List<Map<String, Object>> getAITablesParams(SubjectSchemaBean subjectSchemaBean, String modelId) {
        return subjectSchemaBean.getModels().stream()
                .filter(m -> StringUtils.equals(modelId, m.getModelId()))
                .flatMap(m -> m.getTables().stream())
                .map(table -> {
                    Map<String, Object> tableMap = new HashMap<>();
                    tableMap.put("tableName", table.getTableName());

                    // 构造字段属性
                    List<Map<String, String>> fields = new ArrayList<>();
                    for (TableFieldDataBean field : table.getFields()) {
                        Map<String, String> fieldMap = new HashMap<>();
                        // Field mapping mirrors the all-models overload; the two must change
                        // together to keep the payload keys consistent.
                        fieldMap.put("name", field.getFieldData().getField().getTransferName());
                        FieldType fieldType = field.getFieldType();
                        if(fieldType != null){
                            fieldMap.put("type", fieldType.name());
                        }
                        fields.add(fieldMap);
                    }
                    tableMap.put("attributes", fields);
                    return tableMap;
                }).collect(Collectors.toList());
    }
}
