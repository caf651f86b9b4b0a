/*
 * Converts Dora datasource beans into ai-base subject schemas, and business rules into knowledge
 * beans, using only static methods and no shared state. toSubjectSchema resolves one subject id,
 * uses it for both the subject and its single model, then walks tables and fields in list order.
 * Each field's semantic category and numeric column type both come from the same Dora field type,
 * so the two always agree. A null single input returns null and a null list returns an empty list;
 * a null element inside a list becomes a null entry in the output.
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
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 将 Dora 模型层数据结构转换为 ai-base 模块所需的 Schema 格式。
 * <p>
 * 本类为无状态工具类，不包含业务逻辑，
 * 只负责将数据结构形式转换为下游所需形式。
 * </p>
 */
public final class SchemaAdapter {

    /**
     * No instances are created; every member is static.
     */
    private SchemaAdapter() {
    }

    // ==================== Schema 转换 ====================

    /**
     * 将 DatasourceBean 转换为 SubjectSchemaBean。
     * <p>
     * subjectId 由 {@link #resolveSubjectId(DatasourceBean)} 解析，同时作为模型ID使用。
     * </p>
     */
    public static SubjectSchemaBean toSubjectSchema(DatasourceBean rawDatasource) {
        if (rawDatasource == null) {
            return null;
        }
        // The same id is reused as the model id below, so the subject and its only model share one
        // id.
        String subjectId = resolveSubjectId(rawDatasource);

        SubjectSchemaBean subjectSchema = new SubjectSchemaBean();
        subjectSchema.setSubjectId(subjectId);
        subjectSchema.setSubjectName(rawDatasource.getName());
        subjectSchema.setSubjectDesc(rawDatasource.getDescription());

        SubjectModelSchemaBean modelSchema = new SubjectModelSchemaBean();
        modelSchema.setModelId(subjectId);
        modelSchema.setModelName(rawDatasource.getName());

        List<TableSchemaBean> tables = new ArrayList<>();
        // A datasource without a schema still gets a model, but with an empty table list rather
        // than a null one.
        if (rawDatasource.getSchema() != null) {
            for (DatasourceTableBean tableBean : rawDatasource.getSchema()) {
                tables.add(toTableSchema(tableBean));
            }
        }
        modelSchema.setTables(tables);

        // singletonList is immutable, so callers cannot add further models to this subject.
        subjectSchema.setModels(Collections.singletonList(modelSchema));
        return subjectSchema;
    }

    /**
     * 将 DatasourceBean 列表批量转换为 SubjectSchemaBean 列表。
     */
    public static List<SubjectSchemaBean> toSubjectSchemas(List<DatasourceBean> rawDatasources) {
        if (rawDatasources == null) {
            return Collections.emptyList();
        }
        // Collectors.toList keeps the nulls that toSubjectSchema returns for null elements, so
        // output positions match input positions.
        return rawDatasources.stream()
                .map(SchemaAdapter::toSubjectSchema)
                .collect(Collectors.toList());
    }

    /**
     * 从 DatasourceBean 解析 subjectId。
     * <p>优先取非空的 {@link AnalysisSubjectConfig#getSubjectId()}；
     * BI 目录表配置使用固定的主题ID；
     * 否则降级取 {@link DatasourceBean#getId()}。</p>
     */
    public static String resolveSubjectId(DatasourceBean datasource) {
        if (datasource == null) {
            return null;
        }
        // Order of precedence: a non-empty subject id from an AnalysisSubjectConfig wins. A null
        // or empty one falls through to the later checks instead of being returned.
        if (datasource.getConfig() instanceof AnalysisSubjectConfig) {
            String configSubjectId = ((AnalysisSubjectConfig) datasource.getConfig()).getSubjectId();
            if (configSubjectId != null && !configSubjectId.isEmpty()) {
                return configSubjectId;
            }
        }
        if (datasource.getConfig() instanceof BiCatalogTableConfig) {
            // Every BI catalog datasource resolves to this same constant, so all of them share a
            // single subject id.
            return "DORA_BI_CATALOG_SUBJECT_ID";
        }
        return datasource.getId();
    }

    /**
     * 将 DatasourceTableBean 转换为 TableSchemaBean。
     */
    private static TableSchemaBean toTableSchema(DatasourceTableBean rawTable) {
        TableSchemaBean tableSchema = new TableSchemaBean();
        tableSchema.setTableId(rawTable.getTableId());
        tableSchema.setTableName(rawTable.getTableName());

        List<TableFieldDataBean> tableFieldDataBeans = new ArrayList<>();
        if (rawTable.getFields() != null) {
            // The ordinal counts every field from 0, including fields that carry their own id, and
            // is only used to build a fallback id.
            int ordinal = 0;
            for (DatasourceFieldBean fieldBean : rawTable.getFields()) {
                tableFieldDataBeans.add(toTableFieldDataBean(rawTable.getTableId(), fieldBean, ordinal++));
            }
        }
        tableSchema.setFields(tableFieldDataBeans);
        return tableSchema;
    }

    /**
     * 将 DatasourceFieldBean 转换为 TableFieldDataBean。
     */
    private static TableFieldDataBean toTableFieldDataBean(String tableId, DatasourceFieldBean fieldBean, int ordinal) {
        // Written fully qualified because the ai-base FieldType is imported under the same simple
        // name.
        com.solberix.plugin.dora.agent.bean.enums.FieldType rawFieldType = fieldBean.getFieldType();

        // 字段语义类别：dora 的 NUMBER→ai-base 的 Metric, DATE→Date, 其他→Dimension
        FieldType aiBaseFieldType = mapFieldType(rawFieldType);

        // 底层类型 type：dora 的 NUMBER→1(数值), DATE→2(日期), 其他→0(文本)
        int columnType = mapColumnType(rawFieldType);

        String name = fieldBean.getFieldName();
        // Without an alias, the transfer name falls back to the raw field name.
        String transferName = fieldBean.getFieldAlias() != null ? fieldBean.getFieldAlias() : name;

        TableFieldInfo fieldInfo = new TableFieldInfo();
        // Fallback id example: in table "t1", the third field (ordinal 2) with no id gets "t1_2".
        fieldInfo.setId(fieldBean.getId() != null ? fieldBean.getId() : tableId + "_" + ordinal);
        fieldInfo.setName(name);
        fieldInfo.setTransferName(transferName);
        fieldInfo.setType(columnType);

        List<String> sampleValues = FieldSampleUtil.parseSampleValues(fieldBean.getSampleValue(), 3);
        TableFieldData tableFieldData = new TableFieldData(fieldInfo, sampleValues);
        return new TableFieldDataBean(tableId, aiBaseFieldType, tableFieldData);
    }

    /**
     * 将 dora FieldType 映射到 ai-base FieldType（字段语义类别）。
     */
    private static FieldType mapFieldType(com.solberix.plugin.dora.agent.bean.enums.FieldType rawFieldType) {
        // A null type is treated as a text dimension, matching mapColumnType's 0 for null.
        if (rawFieldType == null) {
            return FieldType.Dimension;
        }
        switch (rawFieldType) {
            case NUMBER:
                return FieldType.Metric;
            case DATE:
                return FieldType.Date;
            default:
                return FieldType.Dimension;
        }
    }

    /**
     * 将 dora FieldType 映射到 ai-base TableFieldInfo.type（底层数据类型）。
     * <p>0=文本, 1=数值, 2=日期</p>
     */
    private static int mapColumnType(com.solberix.plugin.dora.agent.bean.enums.FieldType rawFieldType) {
        // Kept in step with mapFieldType: Metric pairs with 1, Date with 2, and Dimension with 0.
        if (rawFieldType == null) {
            return 0;
        }
        switch (rawFieldType) {
            case NUMBER:
                return 1;
            case DATE:
                return 2;
            default:
                return 0;
        }
    }

    // ==================== 知识库转换 ====================

    /**
     * 将 BusinessRule 转换为 KnowledgeBean。
     */
    public static KnowledgeBean toKnowledgeBean(BusinessRule rule) {
        if (rule == null) {
            return null;
        }
        KnowledgeBean knowledgeBean = new KnowledgeBean();
        knowledgeBean.setId(rule.getId());
        // Only the id and the instruction text are carried over; the instruction is wrapped as a
        // simple sentence.
        knowledgeBean.setDescription(QuerySentence.createSimpleSentence(rule.getInstruction()));
        return knowledgeBean;
    }

    /**
     * 将 BusinessRule 列表批量转换为 KnowledgeBean 列表。
     */
    public static List<KnowledgeBean> toKnowledgeBeans(List<BusinessRule> rules) {
        if (rules == null) {
            return Collections.emptyList();
        }
        // As with toSubjectSchemas, a null rule in the list yields a null entry at the same
        // position.
        return rules.stream()
                .map(SchemaAdapter::toKnowledgeBean)
                .collect(Collectors.toList());
    }
}
