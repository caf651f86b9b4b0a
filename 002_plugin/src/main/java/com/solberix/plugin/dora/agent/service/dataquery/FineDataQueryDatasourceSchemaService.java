/*
 * Builds the per-datasource model schemas for a data-query request. The source resolver turns the
 * requested ids and selections into runtime contexts, and each context is resolved to one subject
 * schema. That schema is then flattened into datasource/model, table and field DTOs. Schema lookup
 * tries the BI catalog resolver first, then the context's chat session, then the shared session
 * cache backed by persistence, and schemas that do not come from the catalog are filtered by the
 * user's field authority. A failure while loading one context is logged, and the batch still
 * returns the models of the other contexts.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableFieldDataBean;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.cache.ConversationSessionCacheManager;
import com.solberix.plugin.conversation.session.cache.SessionSubjectSchemaCache;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.enums.FieldType;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog.SolbeRixCatalogSemanticSchemaResolver;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SchemaBatchResultDTO;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SelectedDatasourceDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@AutoBind
public class FineDataQueryDatasourceSchemaService {

    /**
     * Both collaborators are looked up from ConversationContext once, when an instance is created.
     */
    private final DataQuerySourceResolver sourceResolver =
            ConversationContext.getBean(DataQuerySourceResolver.class);
    private final SolbeRixCatalogSemanticSchemaResolver biCatalogSchemaResolver =
            ConversationContext.getBean(SolbeRixCatalogSemanticSchemaResolver.class);
    /**
     * The cache and the persistence are static, so every instance shares them; if the SCHEMA
     * entries return other types, these casts fail while the class is being initialized.
     */
    private static final SessionSubjectSchemaCache SESSION_SUBJECT_SCHEMA_CACHE =
            (SessionSubjectSchemaCache) ConversationSessionCacheManager.SCHEMA.getCache();
    private static final SchemaPersistence SUBJECT_SCHEMA_PERSISTENCE =
            (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();

    /**
     * 多源 schema 查询：同一个请求内返回所有请求的数据源的 schema。
     */
    public SchemaBatchResultDTO batchSchema(List<String> datasourceIds,
                                       List<SelectedDatasourceDTO> selectedDatasources,
                                       String sessionId,
                                       String userId) {
        // The call returns an empty result only when both lists are empty; if either list has
        // entries, resolution goes ahead.
        if (CollectionUtils.isEmpty(datasourceIds) && CollectionUtils.isEmpty(selectedDatasources)) {
            return SchemaBatchResultDTO.builder()
                    .datasources(Collections.emptyList())
                    .build();
        }

        // The same authority object is used to prepare the sources and to filter fields in every
        // context.
        UserAuthority userAuthority = UserAuthorityUtil.constructUserByUserId(userId);
        List<DataQueryRuntimeContext> sourceContexts = sourceResolver.prepareBatch(
                datasourceIds, selectedDatasources, sessionId, userId, userAuthority);

        List<SchemaBatchResultDTO.DatasourceModelSchemaDTO> datasourceDTOs = new ArrayList<>();
        // One context can add zero, one or several model DTOs, so its results are appended with
        // addAll; a context whose schema failed to load adds none.
        for (DataQueryRuntimeContext sourceContext : sourceContexts) {
            datasourceDTOs.addAll(toDatasourceSchemaDTO(sourceContext, userAuthority));
        }

        return SchemaBatchResultDTO.builder()
                .datasources(datasourceDTOs)
                .build();
    }

    /**
     * subjectId starts as the runtime subject id and switches to the AI subject id only when the
     * catalog supplies the schema; that id goes into each DTO and into the error log.
     */
    private List<SchemaBatchResultDTO.DatasourceModelSchemaDTO> toDatasourceSchemaDTO(DataQueryRuntimeContext sourceContext,
                                                                                     UserAuthority userAuthority) {
        String subjectId = sourceContext.getRuntimeSubjectId();
        SubjectSchemaBean subjectSchema = null;
        List<SchemaBatchResultDTO.DatasourceModelSchemaDTO> models = new ArrayList<>();
        try {
            Optional<SubjectSchemaBean> biCatalogSchema = biCatalogSchemaResolver.resolve(sourceContext, userAuthority);
            if (biCatalogSchema.isPresent()) {
                subjectSchema = biCatalogSchema.get();
                subjectId = sourceContext.getAiSubjectId();
            } else if (sourceContext.getSession() != null) {
                subjectSchema = getSubjectSchema(sourceContext.getSession(), subjectId);
            }
            // This is reached when the catalog found nothing and the context has no session, or
            // when the session held no schema for the subject; the cache loader turns an empty
            // persistence result into null.
            if (subjectSchema == null) {
                // subjectId is reassigned above, so the lambda cannot capture it; this copy is
                // effectively final.
                String schemaSubjectId = subjectId;
                subjectSchema = SESSION_SUBJECT_SCHEMA_CACHE.getSessionCache(schemaSubjectId,
                        key -> SUBJECT_SCHEMA_PERSISTENCE.get(schemaSubjectId).orElse(null));
            }
            // Schemas from the catalog skip filterAuthorizedFields; every other schema is replaced
            // by its filtered copy.
            if (subjectSchema != null && !biCatalogSchemaResolver.isBiCatalog(sourceContext)) {
                subjectSchema = BIAdaptUtils.filterAuthorizedFields(subjectSchema, userAuthority);
            }

            if (subjectSchema != null && subjectSchema.getModels() != null) {
                for (SubjectModelSchemaBean model : subjectSchema.getModels()) {
                    // A non-empty schemaModelId keeps only the matching model; for example, "m1"
                    // with models m1 and m2 yields one DTO, while an empty id keeps them all.
                    if (StringUtils.isNotEmpty(sourceContext.getSchemaModelId())
                            && !StringUtils.equals(sourceContext.getSchemaModelId(), model.getModelId())) {
                        continue;
                    }
                    // Models without tables are skipped because the conversion below iterates over
                    // them.
                    if (model.getTables() == null) {
                        continue;
                    }
                    models.add(toDatasourceModelSchemaDTO(sourceContext, subjectId, model));
                }
            }
        } catch (Exception e) {
            // Any exception ends this context's loop, but the models already added are still
            // returned.
            FineLoggerFactory.getLogger().error("[DataQueryApi] Failed to load subject schema for {}", subjectId, e);
        }
        return models;
    }

    /**
     * Each model becomes its own DTO with the datasource's id, name and description, so a subject
     * with two models produces two entries with the same id and different modelIds.
     */
    private SchemaBatchResultDTO.DatasourceModelSchemaDTO toDatasourceModelSchemaDTO(DataQueryRuntimeContext sourceContext,
                                                                                    String subjectId,
                                                                                    SubjectModelSchemaBean model) {
        List<SchemaBatchResultDTO.TableDTO> tableDTOs = new ArrayList<>();
        for (TableSchemaBean table : model.getTables()) {
            // Null tables and the table whose id is "public_fields" are left out of the result.
            if (table == null || "public_fields".equals(table.getTableId())) {
                continue;
            }
            tableDTOs.add(toTableDTO(table));
        }

        // The name falls back to the datasource id when there is no bean or its name is blank; the
        // description is "" only when the bean is missing.
        return SchemaBatchResultDTO.DatasourceModelSchemaDTO.builder()
                .id(sourceContext.getDatasourceId())
                .name(sourceContext.getDatasourceBean() != null
                        ? StringUtils.defaultIfBlank(sourceContext.getDatasourceBean().getName(), sourceContext.getDatasourceId())
                        : sourceContext.getDatasourceId())
                .description(sourceContext.getDatasourceBean() != null
                        ? sourceContext.getDatasourceBean().getDescription()
                        : "")
                .subjectId(subjectId)
                .modelId(model.getModelId())
                .tables(tableDTOs)
                .build();
    }

    /**
     * The alias and description are always empty strings here; only the id, the name and the
     * usable fields are carried over.
     */
    private SchemaBatchResultDTO.TableDTO toTableDTO(TableSchemaBean table) {
        List<SchemaBatchResultDTO.FieldDTO> fieldDTOs = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(table.getFields())) {
            for (TableFieldDataBean field : table.getFields()) {
                // Fields without field info are skipped because toFieldDTO reads that info
                // directly.
                if (field == null || field.getFieldData() == null || field.getFieldData().getField() == null) {
                    continue;
                }
                fieldDTOs.add(toFieldDTO(field));
            }
        }

        return SchemaBatchResultDTO.TableDTO.builder()
                .tableId(table.getTableId())
                .tableName(table.getTableName())
                .tableAlias("")
                .description("")
                .fields(fieldDTOs)
                .build();
    }

    private SchemaBatchResultDTO.FieldDTO toFieldDTO(TableFieldDataBean field) {
        TableFieldInfo fieldInfo = field.getFieldData().getField();
        FieldType doraFieldType = FieldType.fromTableFieldType(field.getFieldType());
        // The extra-info values are cast to String, so a non-string value throws and ends the
        // model list in toDatasourceSchemaDTO. Without extra info, kind and source table are null,
        // and description and comment are "".
        Map<String, Object> extra = fieldInfo.getExtraInfo();

        return SchemaBatchResultDTO.FieldDTO.builder()
                .id(fieldInfo.getId())
                .fieldName(fieldInfo.getName())
                .fieldAlias(fieldInfo.getTransferName())
                .fieldType(doraFieldType.name())
                .fieldKind(extra != null ? (String) extra.get("fieldKind") : null)
                .sourceTableId(extra != null ? (String) extra.get("sourceTableId") : null)
                .description(extra != null ? (String) extra.getOrDefault("description", "") : "")
                .comment(extra != null ? (String) extra.getOrDefault("comment", "") : "")
                .sampleValues(extractSampleValues(field.getFieldData().getData()))
                .build();
    }

    /**
     * Collects the string form of up to the first 10 non-null values in iteration order. For
     * example, 15 values with two nulls among the first 12 still give exactly 10 samples.
     */
    private static List<String> extractSampleValues(Collection<Object> data) {
        if (data == null || data.isEmpty()) {
            return new ArrayList<>();
        }
        List<String> samples = new ArrayList<>();
        for (Object val : data) {
            if (val == null) {
                continue;
            }
            samples.add(val.toString());
            if (samples.size() >= 10) {
                break;
            }
        }
        return samples;
    }

    /**
     * A subject that is missing from the session gives null, and the caller then tries the cache
     * itself; only an exception from the session lookup makes this method go to the cache and
     * persistence directly.
     */
    private SubjectSchemaBean getSubjectSchema(ConversationChatSession session, String subjectId) {
        try {
            ConversationSubjectSessionInfo subjectInfo = session.getConversationSubjectInfoBySubjectId(subjectId);
            return subjectInfo != null ? subjectInfo.getSchemaBean() : null;
        } catch (Exception e) {
            FineLoggerFactory.getLogger().info("[DataQueryApi] Subject schema not found in session, subjectId={}", subjectId);
            return SESSION_SUBJECT_SCHEMA_CACHE.getSessionCache(subjectId,
                    key -> SUBJECT_SCHEMA_PERSISTENCE.get(subjectId).orElse(null));
        }
    }

}
