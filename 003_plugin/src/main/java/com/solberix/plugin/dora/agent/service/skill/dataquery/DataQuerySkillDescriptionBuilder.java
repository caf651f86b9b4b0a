/*
 * Builds the skill description text in three sections, in order: an optional business description,
 * a summary of the bound datasources, and a fixed block of tool capabilities and usage rules. Each
 * datasource's schema is read from the session schema cache, which falls back to persistence on a
 * miss. The summary is capped at 3 datasources, 5 tables per datasource and 50 fields per table.
 * Anything beyond a cap is reported as a count instead of being listed. The cache and persistence
 * handles are static and are obtained once, when the class is loaded.
 */
package com.solberix.plugin.dora.agent.service.skill.dataquery;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.exception.session.AIPreloadSubjectNotExistException;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.service.conversation.tool.SchemaAdapter;
import com.solberix.utils.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Skill description generator: generates a domain summary from the business description text and
 * the loaded DatasourceBean list plus strategy instructions.
 */
public final class DataQuerySkillDescriptionBuilder {

    /**
     * The private constructor stops instantiation, so callers only use the static build method.
     */
    private DataQuerySkillDescriptionBuilder() {
    }

    /**
     * This handle is resolved at class load. If the SCHEMA manager returns another cache type, the
     * cast fails during class initialization.
     */
    private static final SessionSubjectSchemaCache sessionSubjectSchemaCache = (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();

    /**
     * The summary reads from this persistence only when the session cache has no entry for a
     * subject id.
     */
    private static final SchemaPersistence subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    // Maximum number of datasources in the summary to prevent LLM context overflow.
    private static final int MAX_DATASOURCES_IN_DESCRIPTION = 3;

    // Maximum number of tables per source in the summary to prevent LLM context overflow.
    private static final int MAX_TABLES_IN_DESCRIPTION = 5;

    // Maximum number of fields in the summary to prevent LLM context overflow.
    private static final int MAX_FIELDS_IN_DESCRIPTION = 50;

    /**
     * Build Skill Description.
     *
     * @param businessDescription Knowledge base business description
     * @param datasources List of Schemas bound to the knowledge base
     * @return Complete Skill Description
     */
    public static String build(String businessDescription, List<DatasourceBean> datasources) {
        // Appending in this order puts the business description first, the schema summary second
        // and the capability block last.
        StringBuilder sb = new StringBuilder();

        // Business description part
        if (StringUtils.isNotEmpty(businessDescription)) {
            // When businessDescription is empty, the whole section is left out, heading included.
            sb.append("# 业务描述\n").append(businessDescription).append("\n");
        }

        // Schema summary part - Generate table and field summaries per source
        sb.append(buildSchemaSummary(datasources));

        // tool capability and strategy
        sb.append("# tool能力\n\n");
        // The capability and usage rules are appended on every call, even when buildSchemaSummary
        // returns an empty string.
        sb.append("1、查询业务数据。支持自然语言问数，自动选择数据表、映射字段、识别意图并获取数据。\n");
        sb.append("2、能力范围：可以支持单步查询，如果涉及到多步查询尽量分步调用。\n");
        sb.append("3、该tool可以提供聚合、同环比、占比、排名等快捷计算。\n");
        // Rules 4 and 5 tell the model to keep the user's original field, dimension, metric and
        // filter wording, because those words may match real column names or values.
        sb.append("4、调用限制：如果用户问题已经比较明确，必须优先保留用户原始问法，不要随意改写问题中的字段名、维度名、指标名、枚举值或筛选值，因为这些内容可能直接对应数据表中的真实字段名或字段值。\n");
        sb.append("5、只有在用户问题存在明显歧义、缺少必要信息，或用户明确要求改写时，才允许对问法做有限调整；调整时也不能改变用户已明确给出的字段相关信息。\n");

        return sb.toString();
    }

    /**
     * Generate Schema summary - including datasource descriptions, table names, and field names/aliases per table.
     */
    private static String buildSchemaSummary(List<DatasourceBean> datasources) {
        // A null or empty list adds nothing, so the summary heading is also left out.
        if (CollectionUtils.isEmpty(datasources)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# 当前绑定数据摘要\n");

        // Non-null datasources are counted first so that the tail count is still correct after the
        // loop breaks at the cap.
        int totalDatasourceCount = 0;
        for (DatasourceBean datasource : datasources) {
            if (datasource != null) {
                totalDatasourceCount++;
            }
        }

        int datasourceCount = 0;
        for (DatasourceBean datasource : datasources) {
            if (datasource == null) {
                continue;
            }
            // The cap is checked after the null skip, so null entries never use up one of the 3
            // slots.
            if (datasourceCount >= MAX_DATASOURCES_IN_DESCRIPTION) {
                break;
            }

            // A datasource without a name is labelled with a placeholder.
            sb.append("- 数据源「").append(StringUtils.isNotEmpty(datasource.getName()) ? datasource.getName() : "未命名数据源").append("」");

            // Get the SchemaBean for this datasource - Required
            String subjectId = SchemaAdapter.resolveSubjectId(datasource);
            // On a cache miss, the loader reads persistence using the captured subjectId and
            // ignores its own argument. If no schema exists, it throws
            // AIPreloadSubjectNotExistException, which propagates out of build.
            SubjectSchemaBean subjectSchema = sessionSubjectSchemaCache.getSessionCache(subjectId, e -> subjectSchemaPersistence.get(subjectId).orElseThrow(() -> new AIPreloadSubjectNotExistException(subjectId)));

            // Meta is written before tables, so each line reads as name, then counts in brackets,
            // then description, then the key tables.
            appendDatasourceMeta(sb, subjectSchema);
            appendDatasourceTables(sb, subjectSchema);
            sb.append("\n");
            datasourceCount++;
        }

        // For example, with 5 non-null datasources, 3 are expanded and the tail reports 2 more
        // that are not expanded.
        int remaining = totalDatasourceCount - datasourceCount;
        if (remaining > 0) {
            sb.append("- 另有 ").append(remaining).append(" 个数据源未展开\n");
        }
        // The blank line separates the summary from the capability section that follows.
        sb.append("\n");
        return sb.toString();
    }

    private static void appendDatasourceMeta(StringBuilder sb, SubjectSchemaBean subjectSchema) {
        if (subjectSchema == null) {
            return;
        }
        // The table count adds up raw list sizes, so null table entries and the public_fields
        // table are counted. The field count below skips null tables.
        long tableCount = subjectSchema.getModels() == null ? 0 : subjectSchema.getModels().stream().filter(m -> m != null && m.getTables() != null).mapToLong(m -> m.getTables().size()).sum();
        int fieldCount = subjectSchema.getModels() == null ? 0 : subjectSchema.getModels().stream().filter(m -> m != null && m.getTables() != null).flatMap(m -> m.getTables().stream()).filter(Objects::nonNull).mapToInt(t -> t.getFields() == null ? 0 : t.getFields().size()).sum();
        // The brackets appear only when at least one count is positive. For example, 4 tables and
        // 0 fields gives "（4 张表）".
        if (tableCount > 0 || fieldCount > 0) {
            sb.append("（");
            if (tableCount > 0) {
                sb.append(tableCount).append(" 张表");
            }
            if (fieldCount > 0) {
                if (tableCount > 0) {
                    sb.append("，");
                }
                sb.append(fieldCount).append(" 个字段");
            }
            sb.append("）");
        }
        if (StringUtils.isNotEmpty(subjectSchema.getSubjectDesc())) {
            sb.append("：").append(subjectSchema.getSubjectDesc());
        }
    }

    private static void appendDatasourceTables(StringBuilder sb, SubjectSchemaBean subjectSchema) {
        // A null schema or a null model list adds no table section at all.
        if (subjectSchema == null || subjectSchema.getModels() == null) {
            return;
        }
        // Tables from every model are flattened into one list before the table cap is applied.
        sb.append("。关键表结构：");
        List<TableSchemaBean> tables = subjectSchema.getModels().stream().filter(m -> m != null && m.getTables() != null).flatMap(m -> m.getTables().stream()).collect(Collectors.toList());
        int tableCount = 0;
        for (TableSchemaBean table : tables) {
            if (table == null) {
                continue;
            }
            // Filter out the virtual tables for public fields.
            if ("public_fields".equals(table.getTableName())) {
                continue;
            }
            // The cap is checked after the null and public_fields skips, so only real tables fill
            // the 5 slots.
            if (tableCount >= MAX_TABLES_IN_DESCRIPTION) {
                break;
            }
            if (tableCount > 0) {
                sb.append("；");
            }
            sb.append("表[").append(StringUtils.isNotEmpty(table.getTableName()) ? table.getTableName() : "未命名表").append("]");
            appendTableFields(sb, table);
            tableCount++;
        }
        // The tail count uses the same exclusions as the loop. For example, 8 real tables means 5
        // are listed and "另有 3 张表未展开" is appended.
        int remainingTables = (int) tables.stream().filter(t -> t != null && !"public_fields".equals(t.getTableName())).count() - tableCount;
        if (remainingTables > 0) {
            if (tableCount > 0) {
                sb.append("；");
            }
            sb.append("另有 ").append(remainingTables).append(" 张表未展开");
        }
    }

    private static void appendTableFields(StringBuilder sb, TableSchemaBean table) {
        // A table with no fields gets no field label.
        if (CollectionUtils.isEmpty(table.getFields())) {
            return;
        }
        sb.append(" 字段: ");
        int fieldCount = 0;
        for (TableFieldDataBean field : table.getFields()) {
            if (field == null) {
                continue;
            }
            if (fieldCount >= MAX_FIELDS_IN_DESCRIPTION) {
                break;
            }
            if (fieldCount > 0) {
                sb.append(", ");
            }
            sb.append(formatFieldName(field));
            fieldCount++;
        }
        // The trailing text shows the total list size, not the number left over. For example, 60
        // fields lists 50 and then appends "等 60 个字段".
        int remainingFields = table.getFields().size() - fieldCount;
        if (remainingFields > 0) {
            if (fieldCount > 0) {
                sb.append(", ");
            }
            sb.append("等 ").append(table.getFields().size()).append(" 个字段");
        }
    }

    /**
     * Format field name: "Alias(Original Name)" or just the original name.
     */
    private static String formatFieldName(TableFieldDataBean field) {
        // Any missing level in the field data chain falls back to the placeholder name.
        if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
            return "未命名字段";
        }
        // Original field name
        String fieldName = field.getFieldData().getField().getName();
        // Field transfer name, shown as the alias
        String fieldAlias = field.getFieldData().getField().getTransferName();
        // Show the alias only if it differs from the name.
        if (StringUtils.isNotEmpty(fieldAlias) && !fieldAlias.equals(fieldName)) {
            // For example, name "amt" with transfer name "Amount" gives "Amount(amt)".
            return fieldAlias + "(" + fieldName + ")";
        }
        // An empty original name with no differing alias also falls back to the placeholder.
        return StringUtils.isNotEmpty(fieldName) ? fieldName : "未命名字段";
    }
}
