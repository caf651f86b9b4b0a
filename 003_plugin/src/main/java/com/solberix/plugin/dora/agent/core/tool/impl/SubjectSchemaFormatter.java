/*
 * Turns a subject schema into plain text for the agent. The text opens with a header line holding
 * the subject name and, when present, its description. Each table of each model follows as a
 * "TABLE: name (id=...)" line with one indented line per field. A null bean gives an empty string,
 * and a null model list gives the header plus a no-tables note.
 */
package com.solberix.plugin.dora.agent.core.tool.impl;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;

public class SubjectSchemaFormatter {

    public static String format(SubjectSchemaBean schemaBean) {
        if (schemaBean == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("数据主题: ").append(schemaBean.getSubjectName());
        if (schemaBean.getSubjectDesc() != null && !schemaBean.getSubjectDesc().isEmpty()) {
            sb.append(" - ").append(schemaBean.getSubjectDesc());
        }
        sb.append("\n\n");

        if (schemaBean.getModels() == null) {
            return sb.append("无可用表结构").toString();
        }

        for (SubjectModelSchemaBean model : schemaBean.getModels()) {
            // A model with no table list is skipped, so the remaining models still render.
            if (model.getTables() == null) continue;
            for (TableSchemaBean table : model.getTables()) {
                appendTable(sb, table);
            }
        }
        return sb.toString();
    }

    private static void appendTable(StringBuilder sb, TableSchemaBean table) {
        sb.append("TABLE: ").append(table.getTableName())
                .append(" (id=").append(table.getTableId()).append(")\n");

        for (TableFieldDataBean field : table.getFields()) {
            appendField(sb, field);
        }
        // The blank line after each table keeps tables visually separated in the output.
        sb.append("\n");
    }

    private static void appendField(StringBuilder sb, TableFieldDataBean field) {
        String fieldName = field.getFieldData().getField().getName();
        String transferName = field.getFieldData().getField().getTransferName();
        // A null field type prints as UNKNOWN instead of failing on name().
        String fieldType = field.getFieldType() != null ? field.getFieldType().name() : "UNKNOWN";

        sb.append("  - ").append(fieldName);
        // The alias appears only when it is present and differs from the name. For example, field
        // amt with transfer name Amount and a null type renders as "  - amt (别名: Amount)
        // [UNKNOWN]".
        if (transferName != null && !transferName.equals(fieldName)) {
            sb.append(" (别名: ").append(transferName).append(")");
        }
        sb.append(" [").append(fieldType).append("]\n");
    }
}
