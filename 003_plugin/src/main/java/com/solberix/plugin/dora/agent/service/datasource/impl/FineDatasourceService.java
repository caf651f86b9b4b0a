/*
 * Serves datasource records from a repository obtained from the conversation context and enriches
 * analysis-subject datasources with a live schema. Every read path converts stored entities to
 * beans with a null second argument, then calls populateRealtimeSchema, which replaces the bean's
 * schema with tables rebuilt from the subject service and sets the summed field count. Saving
 * stamps timestamps before persisting, and removal delegates straight to the repository. Schema
 * building merges tables from all models of a subject by table id, keeping one field per name
 * within each table.
 */
package com.solberix.plugin.dora.agent.service.datasource.impl;

import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;
import com.solberix.plugin.conversation.repository.DatasourceRepo;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.DatasourceFieldBean;
import com.solberix.plugin.dora.agent.bean.DatasourceTableBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.FieldType;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@AutoBind
public class FineDatasourceService implements DatasourceService {

    private final DatasourceRepo datasourceRepo;

    /**
     * The repository is looked up once here, so the context must already hold a DatasourceRepo
     * when this service is constructed.
     */
    public FineDatasourceService() {
        this.datasourceRepo = ConversationContext.getBean(DatasourceRepo.class);
    }

    @Override
    public List<DatasourceBean> getAllDatasources() {
        // Each analysis-subject datasource triggers its own schema load, so listing cost grows
        // with the number of such datasources.
        return datasourceRepo.findAll().stream()
                .map(e -> {
                    DatasourceBean bean = DatasourceBean.fromEntity(e, null);
                    populateRealtimeSchema(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public List<DatasourceBean> getDatasourcesByType(DatasourceType type) {
        // Matches on the enum constant's name as the stored type string; a null type throws a
        // NullPointerException here.
        return datasourceRepo.findByType(type.name()).stream()
                .map(e -> {
                    DatasourceBean bean = DatasourceBean.fromEntity(e, null);
                    populateRealtimeSchema(bean);
                    return bean;
                })
                .collect(Collectors.toList());
    }

    @Override
    public void saveDatasource(DatasourceBean datasource) {
        // A null bean or a bean without an id is ignored without any error, and nothing is
        // written.
        if (datasource == null || datasource.getId() == null) {
            return;
        }

        DatasourceEntity entity = datasource.toEntity();
        // An existing creation time from toEntity is kept, while updatedAt is refreshed on every
        // save; the two clock reads may differ by a millisecond for a new record.
        if (entity.getCreatedAt() == null) {
            entity.setCreatedAt(System.currentTimeMillis());
        }
        entity.setUpdatedAt(System.currentTimeMillis());
        datasourceRepo.save(entity);
    }

    @Override
    public void removeDatasource(String id) {
        datasourceRepo.remove(id);
    }

    @Override
    public DatasourceBean getDatasourceById(String id) {
        // Returns null when the repository has no entity for this id.
        DatasourceEntity entity = datasourceRepo.findById(id);
        if (entity != null) {
            DatasourceBean bean = DatasourceBean.fromEntity(entity, null);
            populateRealtimeSchema(bean);
            return bean;
        }
        return null;
    }

    /**
     * Only ANALYSIS_SUBJECT beans are touched; the cast expects their config to be an
     * AnalysisSubjectConfig, and a missing config or subject id leaves schema and count as
     * fromEntity set them.
     */
    private void populateRealtimeSchema(DatasourceBean bean) {
        if (bean.getType() == DatasourceType.ANALYSIS_SUBJECT) {
            AnalysisSubjectConfig config = (AnalysisSubjectConfig) bean.getConfig();
            if (config != null && config.getSubjectId() != null) {
                List<DatasourceTableBean> tableBeans = getSubjectSchema(config.getSubjectId());
                bean.setSchema(tableBeans);

                // Tables with null field lists count as zero, so tables holding 3, 2 and null
                // fields give a count of 5.
                int fieldCount = tableBeans.stream()
                        .mapToInt(t -> t.getFields() != null ? t.getFields().size() : 0)
                        .sum();
                bean.setSchemaFieldsCount(fieldCount);
            }
        }
    }

    @Override
    public List<DatasourceTableBean> getSubjectSchema(String subjectId) {
        // The schema is loaded with the authority built by constructAdminAuthority, not one
        // derived from the calling user.
        ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
        SubjectSchemaBean subjectSchemaBean = subjectService.loadPlainSubjectSchemaBean(subjectId,
                UserAuthorityUtil.constructAdminAuthority());

        // Returns an empty mutable list rather than null when there is no schema or no models.
        if (subjectSchemaBean == null || subjectSchemaBean.getModels() == null) {
            return new ArrayList<>();
        }

        // Keyed by table id so a table appearing in several models becomes a single entry with
        // merged fields.
        Map<String, DatasourceTableBean> tableMap = new HashMap<>();

        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            if (model.getTables() == null) {
                continue;
            }

            for (TableSchemaBean table : model.getTables()) {
                // The first occurrence of a table id supplies its name; later models only
                // contribute fields.
                DatasourceTableBean tableBean = tableMap.computeIfAbsent(table.getTableId(),
                        id -> DatasourceTableBean.builder()
                                .tableId(table.getTableId())
                                .tableName(table.getTableName())
                                .fields(new ArrayList<>())
                                .build());

                // Fields are deduplicated by name with a linear scan: if model A gives table t1
                // fields a and b, and model B gives t1 fields b and c, t1 ends with a, b, c and
                // keeps A's b.
                table.getFields().forEach(fieldData -> {
                    boolean exists = tableBean.getFields().stream()
                            .anyMatch(f -> StringUtils.equals(f.getFieldName(), fieldData.getFieldData().getField().getName()));
                    if (!exists) {
                        DatasourceFieldBean fieldBean = DatasourceFieldBean.builder()
                                .id(fieldData.getFieldData().getField().getId())
                                .tableId(table.getTableId())
                                .fieldName(fieldData.getFieldData().getField().getName())
                                .fieldAlias(fieldData.getFieldData().getField().getTransferName())
                                .fieldType(FieldType.fromTableFieldType(fieldData.getFieldType()))
                                .build();
                        tableBean.getFields().add(fieldBean);
                    }
                });
            }
        }

        // Table order follows HashMap iteration and is not guaranteed to match model order.
        return new ArrayList<>(tableMap.values());
    }
}
