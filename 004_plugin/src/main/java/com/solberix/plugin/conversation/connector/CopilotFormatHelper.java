/*
 * Renders a subject schema as plain text for model prompts. Each model becomes a header line
 * listing its table names, followed by one tab-separated name and type line per field. A non-null
 * modelId limits the output to that one model; otherwise every model is rendered and the blocks
 * are joined.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.conversation.bean.subject.SubjectModelSchemaBean;
import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldDataBean;
import com.solberix.plugin.conversation.bean.subject.TableSchemaBean;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class CopilotFormatHelper {

    public static String getSubjectTableInfo(SubjectSchemaBean subjectSchemaBean, @Nullable String modelId) {
        if (modelId != null) {
            // Throws RuntimeException when no model has the given id. If ids repeat, the first
            // match is used.
            SubjectModelSchemaBean modelSchemaBean = subjectSchemaBean.getModels().stream()
                    .filter(m -> modelId.equals(m.getModelId()))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Can't find modelId: " + modelId + " in subject schema"));
            return getModelTableInfo(modelSchemaBean);
        } else {
            // Each block already ends with a newline, so joining with "\n" leaves one blank line
            // between models.
            return subjectSchemaBean.getModels().stream()
                    .map(CopilotFormatHelper::getModelTableInfo)
                    .collect(Collectors.joining("\n"));
        }
    }

    public static String getModelTableInfo(SubjectModelSchemaBean modelSchemaBean) {
        StringBuilder sb = new StringBuilder();
        List<TableSchemaBean> tables = modelSchemaBean.getTables();
        // Holds table names, not a model name, joined by commas with public_fields skipped: tables
        // orders, public_fields and users give "orders,users". The loop below still lists the
        // fields of public_fields.
        String modelName = tables.stream()
                .map(TableSchemaBean::getTableName)
                .filter(n -> !StringUtils.equals("public_fields", n))
                .collect(Collectors.joining(","));
        sb.append("表名：").append(modelName).append("\n");
        for (TableSchemaBean table : tables) {
            for (TableFieldDataBean field : table.getFields()) {
                String fieldName = field.getFieldData().getField().getName();
                // A null field type gives an empty type column, so the line reads the field name
                // followed by a lone tab.
                String fieldType = field.getFieldType() == null ? "" : field.getFieldType().name();
                String fieldInfo = String.format("%s\t%s", fieldName, fieldType);
                sb.append(fieldInfo).append("\n");
            }
        }

        return sb.toString();
    }
}
