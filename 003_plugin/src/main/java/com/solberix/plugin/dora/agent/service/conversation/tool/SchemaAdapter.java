/*
 * Converts domain data sources and business rules into schema-layer types through static methods.
 * A data source becomes one subject holding a single model that takes the subject's ID and name
 * and contains every table. Each field is mapped to a schema field kind, an integer column code, a
 * fallback ID and up to three sample values. A business rule becomes a knowledge bean whose
 * description is built from the rule's instruction. The list methods map element by element, so
 * null elements come back as null entries.
 */
package com.solberix.plugin.dora.agent.service.conversation.tool;

import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.FieldType;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldData;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.bean.copilot.KnowledgeBean;
import com.solberix.plugin.dora.agent.bean.BusinessRule;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.DatasourceFieldBean;
import com.solberix.plugin.dora.agent.bean.DatasourceTableBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 类型桥接层：Schema 类型适配器。
 * <p>
 * 将领域对象（主题域、业务规则）转换为 Schema 层期望的类型。
 */
public final class SchemaAdapter {

    /**
     * The private constructor keeps the class usable only through its static methods.
     */
    private SchemaAdapter() {
    }

    // ==================== DatasourceBean → SubjectSchemaBean ====================

    /**
     * 将单个 DatasourceBean 转换为 SubjectSchemaBean。
     *
     * @param datasource 领域层主题域
     * @return Schema 结构
     */
    public static SubjectSchemaBean toSubjectSchema(DatasourceBean datasource) {
        // Null input returns null, and toSubjectSchemas keeps that null at the same list position.
        if (datasource == null) {
            return null;
        }

        String subjectId = resolveSubjectId(datasource);

        SubjectSchemaBean schema = new SubjectSchemaBean();
        schema.setSubjectId(subjectId);
        schema.setSubjectName(datasource.getName());
        schema.setSubjectDesc(datasource.getDescription());

        // 构建默认模型（包含所有表）
        SubjectModelSchemaBean model = new SubjectModelSchemaBean();
        // The only model reuses the resolved subject ID and the source name, so subject and model
        // share one identity.
        model.setModelId(subjectId);
        model.setModelName(datasource.getName());

        List<TableSchemaBean> tables = new ArrayList<>();
        // A source with a null table list still gets a model, holding an empty table list rather
        // than null.
        if (datasource.getSchema() != null) {
            for (DatasourceTableBean tableBean : datasource.getSchema()) {
                tables.add(toTableSchema(tableBean));
            }
        }
        model.setTables(tables);

        // Collections.singletonList is immutable, so callers cannot add models to the returned
        // subject.
        schema.setModels(Collections.singletonList(model));

        return schema;
    }

    /**
     * 批量转换主题域列表为 SubjectSchemaBean 列表。
     *
     * @param datasources 领域层主题域列表
     * @return Schema 列表
     */
    public static List<SubjectSchemaBean> toSubjectSchemas(List<DatasourceBean> datasources) {
        // A null list gives an immutable empty list rather than null.
        if (datasources == null) {
            return Collections.emptyList();
        }
        return datasources.stream()
                .map(SchemaAdapter::toSubjectSchema)
                .collect(Collectors.toList());
    }

    /**
     * 从 DatasourceBean 解析 subjectId。
     * 配置为 AnalysisSubjectConfig 且其 subjectId 非空时返回该 subjectId，否则返回 id。
     *
     * @param datasource 领域层主题域
     * @return subjectId
     */
    public static String resolveSubjectId(DatasourceBean datasource) {
        if (datasource == null) {
            return null;
        }
        // A null config fails instanceof and falls back to the ID. For example, a config whose
        // subjectId is "" also returns getId().
        if (datasource.getConfig() instanceof AnalysisSubjectConfig) {
            String subjectId = ((AnalysisSubjectConfig) datasource.getConfig()).getSubjectId();
            if (subjectId != null && !subjectId.isEmpty()) {
                return subjectId;
            }
        }
        return datasource.getId();
    }

    /**
     * tableBean must be non-null, because its getters are called without a check.
     */
    private static TableSchemaBean toTableSchema(DatasourceTableBean tableBean) {
        TableSchemaBean table = new TableSchemaBean();
        table.setTableId(tableBean.getTableId());
        table.setTableName(tableBean.getTableName());

        List<TableFieldDataBean> fields = new ArrayList<>();
        if (tableBean.getFields() != null) {
            // The ordinal counts each field's position from zero and is used only to build IDs for
            // fields that have none.
            int ordinal = 0;
            for (DatasourceFieldBean fieldBean : tableBean.getFields()) {
                fields.add(toTableFieldDataBean(tableBean.getTableId(), fieldBean, ordinal++));
            }
        }
        table.setFields(fields);
        return table;
    }

    private static TableFieldDataBean toTableFieldDataBean(String tableId, DatasourceFieldBean fieldBean, int ordinal) {
        FieldType fieldType = mapFieldType(fieldBean.getFieldType());
        String name = fieldBean.getFieldName();
        // The alias is used whenever it is non-null, even if empty; otherwise the raw field name
        // is reused.
        String transferName = fieldBean.getFieldAlias() != null ? fieldBean.getFieldAlias() : name;
        int columnType = mapColumnType(fieldBean.getFieldType());

        TableFieldInfo fieldInfo = new TableFieldInfo();
        // For example, in table "t1" the third field without an ID gets "t1_2".
        fieldInfo.setId(fieldBean.getId() != null ? fieldBean.getId() : tableId + "_" + ordinal);
        fieldInfo.setName(name);
        fieldInfo.setTransferName(transferName);
        fieldInfo.setType(columnType);

        // 解析 sampleValue 为样本值列表（最多取 3 条）
        TableFieldData fieldData = new TableFieldData(fieldInfo, FieldSampleUtil.parseSampleValues(fieldBean.getSampleValue(), 3));

        return new TableFieldDataBean(tableId, fieldType, fieldData);
    }

    /**
     * Only NUMBER and DATE get their own kinds. Null and every other value count as dimensions.
     */
    private static FieldType mapFieldType(com.solberix.plugin.dora.agent.bean.enums.FieldType fieldType) {
        if (fieldType == null) {
            return FieldType.Dimension;
        }
        switch (fieldType) {
            case NUMBER:
                return FieldType.Metric;
            case DATE:
                return FieldType.Date;
            default:
                return FieldType.Dimension;
        }
    }

    /**
     * Column codes follow mapFieldType: NUMBER gives 1, DATE gives 2, and null or any other value
     * gives 0. Both switches must stay in step when enum values are added.
     */
    private static int mapColumnType(com.solberix.plugin.dora.agent.bean.enums.FieldType fieldType) {
        if (fieldType == null) {
            return 0;
        }
        switch (fieldType) {
            case NUMBER:
                return 1;
            case DATE:
                return 2;
            default:
                return 0;
        }
    }

    // ==================== BusinessRule → KnowledgeBean ====================

    /**
     * 将单个 BusinessRule 转换为 KnowledgeBean。
     *
     * @param rule 领域层业务规则
     * @return 知识格式
     */
    public static KnowledgeBean toKnowledgeBean(BusinessRule rule) {
        // A null rule gives null, which toKnowledgeBeans keeps in place.
        if (rule == null) {
            return null;
        }

        KnowledgeBean bean = new KnowledgeBean();
        // The rule ID is copied unchanged, so knowledge entries can be matched back to their
        // rules.
        bean.setId(rule.getId());
        // 使用 createSimpleSentence 将规则说明转换为描述语句
        bean.setDescription(QuerySentence.createSimpleSentence(rule.getInstruction()));
        return bean;
    }

    /**
     * 批量转换业务规则列表为 KnowledgeBean 列表。
     *
     * @param rules 领域层业务规则列表
     * @return 知识列表
     */
    public static List<KnowledgeBean> toKnowledgeBeans(List<BusinessRule> rules) {
        // A null list gives an immutable empty list rather than null.
        if (rules == null) {
            return Collections.emptyList();
        }
        return rules.stream()
                .map(SchemaAdapter::toKnowledgeBean)
                .collect(Collectors.toList());
    }
}
