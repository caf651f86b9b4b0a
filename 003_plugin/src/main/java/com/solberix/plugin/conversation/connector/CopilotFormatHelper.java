/*
 * Renders subject and model schemas as plain text: each model becomes a header line naming its
 * tables, followed by one tab-separated name and type line per field.
 */
package com.solberix.plugin.conversation.connector;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.fr.stable.StringUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class CopilotFormatHelper {

    public static String getSubjectTableInfo(SubjectSchemaBean subject, @Nullable String modelId) {
        if (modelId != null) {
            // Takes the first model whose id matches; if none matches, a RuntimeException naming
            // the id is thrown rather than an empty string returned.
            SubjectModelSchemaBean expect = subject.getModels().stream().filter(m -> modelId.equals(m.getModelId())).findFirst().orElseThrow(() -> new RuntimeException("Can't find modelId: " + modelId + " in subject schema"));
            return getModelTableInfo(expect);
        } else {
            // With no model id, every model is rendered. Each block already ends in a newline, so
            // joining with a further newline leaves a blank line between blocks; an empty model
            // list gives an empty string.
            return subject.getModels().stream().map(CopilotFormatHelper::getModelTableInfo).collect(Collectors.joining("\n"));
        }
    }

    public static String getModelTableInfo(SubjectModelSchemaBean model) {
        StringBuilder sb = new StringBuilder();
        List<TableSchemaBean> tables = model.getTables();
        // The table named public_fields is left out of the header only, and its fields are still
        // listed below; for tables orders and public_fields the header reads 表名：orders.
        String modelName = tables.stream().map(TableSchemaBean::getTableName).filter(n -> !StringUtils.equals("public_fields", n)).collect(Collectors.joining(","));
        sb.append("表名：").append(modelName).append("\n");
        for (TableSchemaBean table : tables) {
            for (TableFieldDataBean f : table.getFields()) {
                String fieldName = f.getFieldData().getField().getName();
                // A field with no type gives the line "name" followed by a tab and nothing after
                // it.
                String fieldType = f.getFieldType() == null ? "" : f.getFieldType().name();
                String format = String.format("%s\t%s", fieldName, fieldType);
                sb.append(format).append("\n");
            }
        }
        return sb.toString();
    }
}
