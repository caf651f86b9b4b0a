/*
 * Renders the text that describes a data-query skill to the model: an optional business
 * description, a summary of the bound data, then fixed tool-usage rules. build calls
 * buildSchemaSummary, which walks the datasources in order. For plain subject datasources it
 * fetches the SubjectSchemaBean through the session schema cache and hands it to
 * appendDatasourceMeta and appendDatasourceTables, which in turn use appendTableFields and
 * formatFieldName. Caps on datasources, tables per datasource and fields per table keep the text
 * bounded, and counts report what was left out.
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
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.config.MetricSetConfig;
import com.solberix.plugin.dora.agent.service.conversation.tool.SchemaAdapter;
import com.solberix.utils.StringUtils;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * DataQuerySkill 动态描述构建器。
 *
 * <p>描述内容是静态步骤（固定）+ 当前绑定数据的摘要（实时）：每个 datasource 给出表名列表 +
 * 字段名列表，指标集和 BI 数据目录表只给出加载方式说明。表/字段都不带类型和业务描述。</p>
 *
 * <p>大表控制：最多展开 {@value #MAX_DATASOURCES_IN_DESCRIPTION} 个数据源，每个数据源最多展开
 * {@value #MAX_TABLES_IN_DESCRIPTION} 个表，每个表最多展开 {@value #MAX_FIELDS_IN_DESCRIPTION} 个字段。
 * 超出部分用「4 张表未展开」/「等 90 个字段」等提示。</p>
 *
 * <p>schema 通过 SessionSubjectSchemaCache.getSessionCache 获取，缓存未命中时从持久化中读取。</p>
 */
public final class DataQuerySkillDescriptionBuilder {

    /**
     * Cache and persistence are resolved once at class load and shared by all calls. The cache is
     * consulted first, and persistence is reached only through its loader.
     */
    private static final SessionSubjectSchemaCache
            sessionSubjectSchemaCache = ConversationSessionCacheManager.SCHEMA.getCache();

    private static final SchemaPersistence
            subjectSchemaPersistence = ConversationPersistenceManager.SCHEMA.getPersistence();

    /**
     * Metric sets and BI catalog tables count toward this cap even though they get only a one-line
     * note.
     */
    private static final int MAX_DATASOURCES_IN_DESCRIPTION = 3;
    private static final int MAX_TABLES_IN_DESCRIPTION      = 5;
    private static final int MAX_FIELDS_IN_DESCRIPTION      = 50;

    private DataQuerySkillDescriptionBuilder() {}

    /**
     * 构建完整的 skill 描述：业务描述 + 当前数据概览 + 固定 tool 能力说明。
     */
    public static String build(String businessDescription, List<DatasourceBean> datasources) {
        StringBuilder sb = new StringBuilder();
        // A null or empty business description omits the whole heading, so the text starts with
        // the summary or the tool section.
        if (StringUtils.isNotEmpty(businessDescription)) {
            sb.append("# 业务描述\n").append(businessDescription).append("\n");
        }

        // With no datasources the summary is an empty string. The output then holds only the tool
        // section, plus the business description if one was given.
        sb.append(buildSchemaSummary(datasources));

        sb.append("# tool能力\n\n");
        sb.append("1、查询业务数据。支持自然语言问数，自动选择数据表、映射字段、识别意图并获取数据。\n");
        sb.append("2、能力范围：可以支持单步查询，如果涉及到多步查询尽量分步调用。\n");
        sb.append("3、该tool可以提供聚合、同环比、占比、排名等快捷计算。\n");
        sb.append("4、调用限制：如果用户问题已经比较明确，必须优先保留用户原始问法，不要随意改写问题中的字段名、维度名、指标名、枚举值或筛选值，因为这些内容可能直接对应数据表中的真实字段名或字段值。\n");
        sb.append("5、只有在用户问题存在明显歧义、缺少必要信息，或用户明确要求改写时，才允许对问法做有限调整；调整时也不能改变用户已明确给出的字段相关信息。\n");

        return sb.toString();
    }

    /**
     * 拼接数据概览区块：每个 datasource 一段，含标题、字段/表数量、表→字段树。
     */
    private static String buildSchemaSummary(List<DatasourceBean> datasources) {
        if (CollectionUtils.isEmpty(datasources)) {
            return "";
        }

        StringBuilder sb = new StringBuilder("# 当前绑定数据摘要\n");
        // Null entries are counted out first, so the later remainder reflects only real
        // datasources that were not shown.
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
            // Example: five non-null datasources give three entries, then a line saying 2 more are
            // not expanded.
            if (datasourceCount >= MAX_DATASOURCES_IN_DESCRIPTION) {
                break;
            }

            sb.append("- 数据源「").append(StringUtils.isNotEmpty(datasource.getName()) ? datasource.getName() : "未命名数据源").append("」");

            // Metric-set and BI-catalog configs are checked before any schema lookup, so they
            // never touch the cache or persistence.
            if (datasource.getConfig() instanceof MetricSetConfig) {
                sb.append("（模型指标集，运行时通过 dataquery.schema_batch 加载表字段结构）\n");
                datasourceCount++;
                continue;
            }

            if (datasource.getConfig() instanceof BiCatalogTableConfig) {
                sb.append("（BI数据目录表，运行时按当前用户权限加载表字段结构）\n");
                datasourceCount++;
                continue;
            }

            String subjectId = SchemaAdapter.resolveSubjectId(datasource);
            // On a cache miss the loader reads persistence and throws
            // AIPreloadSubjectNotExistException when the subject is not stored.
            SubjectSchemaBean subjectSchema = sessionSubjectSchemaCache.getSessionCache(subjectId, e ->
                    subjectSchemaPersistence.get(subjectId).orElseThrow(() -> new AIPreloadSubjectNotExistException(subjectId))
            );

            // Meta goes right after the closing name bracket, and the tables follow on the same
            // line, which then ends with a newline.
            appendDatasourceMeta(sb, subjectSchema);
            appendDatasourceTables(sb, subjectSchema);
            sb.append("\n");

            datasourceCount++;
        }

        // The blank line appended after the summary separates it from the tool section heading.
        int remaining = totalDatasourceCount - datasourceCount;
        if (remaining > 0) {
            sb.append("- 另有 ").append(remaining).append(" 个数据源未展开\n");
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 追加数据源元信息：「（3 张表，15 个字段）：业务描述」
     */
    private static void appendDatasourceMeta(StringBuilder sb, SubjectSchemaBean subjectSchema) {
        if (subjectSchema == null) {
            return;
        }

        // These counts include public_fields tables and null field entries, unlike the table
        // listing, so the totals can exceed what is listed.
        long tableCount = subjectSchema.getModels() == null ? 0 :
                subjectSchema.getModels().stream()
                        .filter(m -> m != null && m.getTables() != null)
                        .mapToLong(m -> m.getTables().size())
                        .sum();
        int fieldCount = subjectSchema.getModels() == null ? 0 :
                subjectSchema.getModels().stream()
                        .filter(m -> m != null && m.getTables() != null)
                        .flatMap(m -> m.getTables().stream())
                        .filter(Objects::nonNull)
                        .mapToInt(t -> t.getFields() == null ? 0 : t.getFields().size())
                        .sum();

        // Example: 3 tables and 15 fields give （3 张表，15 个字段）. Zero of both prints no brackets, and
        // zero tables with some fields prints only the field part.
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
        // The subject description follows after a colon whether or not any counts were printed.
        if (StringUtils.isNotEmpty(subjectSchema.getSubjectDesc())) {
            sb.append("：").append(subjectSchema.getSubjectDesc());
        }
    }

    /**
     * 遍历数据源下所有 tables，输出「表[名称]」，并把表上的字段直接展开在表名之后（跳过 public_fields 表）。
     * 每个数据源最多展开 {@value #MAX_TABLES_IN_DESCRIPTION} 个表，超出部分给出剩余数提示。
     */
    private static void appendDatasourceTables(StringBuilder sb, SubjectSchemaBean subjectSchema) {
        if (subjectSchema == null || subjectSchema.getModels() == null) {
            return;
        }

        // This label is appended whenever models exist, even if every table is null or
        // public_fields and nothing follows it.
        sb.append("。关键表结构：");

        List<TableSchemaBean> tables = subjectSchema.getModels().stream()
                .filter(m -> m != null && m.getTables() != null)
                .flatMap(m -> m.getTables().stream())
                .collect(Collectors.toList());

        int tableCount = 0;
        for (TableSchemaBean table : tables) {
            if (table == null) {
                continue;
            }
            // public_fields tables are skipped before the cap check, so they neither use a slot
            // nor get listed.
            if ("public_fields".equals(table.getTableName())) {
                continue;
            }
            if (tableCount >= MAX_TABLES_IN_DESCRIPTION) {
                break;
            }

            // A full-width semicolon separates the tables and also separates the last table from
            // the remainder note.
            if (tableCount > 0) {
                sb.append("；");
            }
            sb.append("表[").append(StringUtils.isNotEmpty(table.getTableName()) ? table.getTableName() : "未命名表").append("]");
            appendTableFields(sb, table);

            tableCount++;
        }

        // The remainder leaves out skipped nulls and public_fields. For example, 8 tables with one
        // public_fields and 5 listed give "另有 2 张表未展开".
        int remainingTables = (int) tables.stream().filter(t -> t != null && !"public_fields".equals(t.getTableName())).count() - tableCount;
        if (remainingTables > 0) {
            if (tableCount > 0) {
                sb.append("；");
            }
            sb.append("另有 ").append(remainingTables).append(" 张表未展开");
        }
    }

    /**
     * 追加字段信息：字段: 可读名(原名)，每个表最多 {@value #MAX_FIELDS_IN_DESCRIPTION} 个，超出部分提示字段总数。
     */
    private static void appendTableFields(StringBuilder sb, TableSchemaBean table) {
        // A table without fields shows only its bracketed name.
        if (CollectionUtils.isEmpty(table.getFields())) {
            return;
        }

        sb.append(" 字段: ");
        int fieldCount = 0;
        for (TableFieldDataBean field : table.getFields()) {
            if (field == null) {
                continue;
            }
            // The cap counts only non-null fields that were written; null entries are passed over
            // without using a slot.
            if (fieldCount >= MAX_FIELDS_IN_DESCRIPTION) {
                break;
            }

            if (fieldCount > 0) {
                sb.append(", ");
            }
            sb.append(formatFieldName(field));
            fieldCount++;
        }

        // The note gives the table's total field count, not the remainder: 60 fields with 50
        // listed end in ", 等 60 个字段". Null entries count in the size, so 50 written fields plus
        // some nulls also produce the note.
        int remainingFields = table.getFields().size() - fieldCount;
        if (remainingFields > 0) {
            if (fieldCount > 0) {
                sb.append(", ");
            }
            sb.append("等 ").append(table.getFields().size()).append(" 个字段");
        }
    }

    /**
     * 字段名渲染：transferName 不同于 name 时显「可读名(原名)」，否则只显原名。
     */
    private static String formatFieldName(TableFieldDataBean field) {
        // A missing level anywhere in the field data chain gives the placeholder name.
        if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
            return "未命名字段";
        }
        String fieldName = field.getFieldData().getField().getName();
        String fieldAlias = field.getFieldData().getField().getTransferName();

        // Example: name amt with transferName Amount gives Amount(amt). A transferName that equals
        // the name, or is empty, gives just amt, and an empty name with an empty alias gives the
        // placeholder.
        if (StringUtils.isNotEmpty(fieldAlias) && !fieldAlias.equals(fieldName)) {
            return fieldAlias + "(" + fieldName + ")";
        }
        return StringUtils.isNotEmpty(fieldName) ? fieldName : "未命名字段";
    }
}
