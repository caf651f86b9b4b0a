/*
 * Serves datasource records from the repository as beans, and for analysis-subject datasources
 * replaces the schema with one built live from the subject's current models. Every read path
 * converts each entity with DatasourceBean.fromEntity and then calls populateRealtimeSchema, which
 * calls getSubjectSchema, so each analysis-subject record read costs one subject schema load.
 * Writes stamp timestamps before saving, and deletes go straight to the repository. The subject
 * schema is loaded with the authority built by UserAuthorityUtil.constructAdminAuthority.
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
import java.util.Set;

@AutoBind
public class FineDatasourceService implements DatasourceService {
    /**
     * Looked up once when the instance is constructed, so the repository must already be
     * obtainable from ConversationContext at that point.
     */
    private final DatasourceRepo datasourceRepo = ConversationContext.getBean(DatasourceRepo.class);

    @Override
    public List<DatasourceBean> getAllDatasources() {
        // Conversion and schema population run per element, so listing N analysis-subject records
        // triggers N subject schema loads.
        return datasourceRepo.findAll().stream()
                .map(entity -> {
                    DatasourceBean fromEntity = DatasourceBean.fromEntity(entity, null);
                    populateRealtimeSchema(fromEntity);
                    return fromEntity;
                })
                .collect(java.util.stream.Collectors.toList());
    }

    @Override
    public List<DatasourceBean> getDatasourcesByType(DatasourceType type) {
        // The enum constant's name is the repository's type key; a null type throws
        // NullPointerException before any query runs.
        return datasourceRepo.findByType(type.name()).stream()
                .map(entity -> {
                    DatasourceBean fromEntity = DatasourceBean.fromEntity(entity, null);
                    populateRealtimeSchema(fromEntity);
                    return fromEntity;
                })
                .collect(java.util.stream.Collectors.toList());
    }

    @Override
    public void saveDatasource(DatasourceBean datasourceBean) {
        // A null bean or a bean without an id is dropped without saving and without any error, so
        // the caller cannot tell that nothing was stored.
        if (datasourceBean == null || datasourceBean.getId() == null) {
            return;
        }
        DatasourceEntity entity = datasourceBean.toEntity();
        // Set timestamps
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
    public void removeDatasources(Set<String> ids) {
        datasourceRepo.removeByIds(ids);
    }

    @Override
    public DatasourceBean getDatasourceById(String id) {
        DatasourceEntity entity = datasourceRepo.findById(id);
        // Returns null when nothing matches, so callers must check before use.
        if (entity != null) {
            DatasourceBean datasourceBean = DatasourceBean.fromEntity(entity, null);
            populateRealtimeSchema(datasourceBean);
            return datasourceBean;
        } else {
            return null;
        }
    }

    @Override
    public List<DatasourceBean> getDatasourcesByIds(Set<String> ids) {
        return datasourceRepo.findByIds(ids).stream()
                .map(entity -> {
                    DatasourceBean fromEntity = DatasourceBean.fromEntity(entity, null);
                    populateRealtimeSchema(fromEntity);
                    return fromEntity;
                })
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Only ANALYSIS_SUBJECT beans with a config and subject id are touched; any other bean keeps
     * whatever schema fromEntity produced.
     */
    private void populateRealtimeSchema(DatasourceBean bean) {
        if (bean.getType() == DatasourceType.ANALYSIS_SUBJECT) {
            AnalysisSubjectConfig config = (AnalysisSubjectConfig) bean.getConfig();
            if (config != null && config.getSubjectId() != null) {
                List<DatasourceTableBean> tableBeans = getSubjectSchema(config.getSubjectId());
                bean.setSchema(tableBeans);
                // Tables whose field list is null count as zero, e.g. tables with 3 fields and
                // null fields give a count of 3.
                int fieldCount = tableBeans.stream()
                        .mapToInt(t -> t.getFields() != null ? t.getFields().size() : 0)
                        .sum();
                bean.setSchemaFieldsCount(fieldCount);
            }
        }
    }

    @Override
    public List<DatasourceTableBean> getSubjectSchema(String subjectId) {
        ConversationSubjectService subjectService = ConversationContext.getBean(ConversationSubjectService.class);
        SubjectSchemaBean subjectSchemaBean = subjectService.loadPlainSubjectSchemaBean(subjectId, UserAuthorityUtil.constructAdminAuthority());
        // A missing subject or one without models yields an empty list, so the bean ends up with
        // an empty schema and a field count of 0.
        if (subjectSchemaBean == null || subjectSchemaBean.getModels() == null) {
            return new ArrayList<>();
        }
        // Keyed by table id so a table appearing in several models is merged into one bean, whose
        // id and name come from its first occurrence.
        Map<String, DatasourceTableBean> tableMap = new HashMap<>();
        for (SubjectModelSchemaBean model : subjectSchemaBean.getModels()) {
            if (model.getTables() == null) {
                continue;
            }
            for (TableSchemaBean table : model.getTables()) {
                DatasourceTableBean tableBean = tableMap.computeIfAbsent(table.getTableId(), k ->
                        DatasourceTableBean.builder()
                                .tableId(table.getTableId())
                                .tableName(table.getTableName())
                                .fields(new ArrayList<>())
                                .build()
                );
                table.getFields().forEach(fieldData -> {
                    // Fields are matched by name, so the first occurrence wins: t1 with [id, name]
                    // in one model and [name, amount] in another gives [id, name, amount].
                    boolean exists = tableBean.getFields().stream().anyMatch(f -> StringUtils.equals(f.getFieldName(), fieldData.getFieldData().getField().getName()));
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
        // Table order follows HashMap iteration and is not stable; the copy gives callers a list
        // independent of the map.
        return new ArrayList<>(tableMap.values());
    }
}
