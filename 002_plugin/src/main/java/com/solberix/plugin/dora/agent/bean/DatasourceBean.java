/*
 * Converts datasource rows to typed beans and back. fromEntity turns the stored type and status
 * names into enums, then lets parseConfig pick the config class from the type and parse the JSON
 * into it. toEntity writes the enum names and serializes the config with fastjson2. The schema
 * list and field count live only on the bean and are never stored.
 */
package com.solberix.plugin.dora.agent.bean;

import com.alibaba.fastjson2.JSON;
import com.solberix.plugin.conversation.entity.datasource.DatasourceEntity;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.config.DatasourceConfig;
import com.solberix.plugin.dora.agent.bean.config.MetricSetConfig;
import com.solberix.plugin.dora.agent.bean.config.UploadFileConfig;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceStatus;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/**
 * A datasource an agent can use. Its config class follows its type; the entity keeps type and
 * status by name and the config as JSON.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DatasourceBean {

    private String id;
    private String name;
    private String description;
    private DatasourceType type;
    private DatasourceStatus status;
    private DatasourceConfig config;
    private List<DatasourceTableBean> schema;
    /**
     * Not set by fromEntity or stored by toEntity; callers fill it.
     */
    private Integer schemaFieldsCount;
    private String createdBy;
    private Long createdAt;
    private Long updatedAt;

    /**
     * @param schema schema to attach, or null to leave it unset
     */
    public static DatasourceBean fromEntity(DatasourceEntity entity, List<DatasourceTableBean> schema) {
        if (entity == null) {
            return null;
        }
        // A null or empty type maps to null. Any other value must match an enum name exactly, or
        // valueOf throws IllegalArgumentException; e.g. "csv" fails where "CSV" works, and status
        // follows the same rule. type is computed first because parseConfig needs it.
        DatasourceType type = entity.getType() == null || entity.getType().isEmpty()
                ? null : DatasourceType.valueOf(entity.getType());
        return DatasourceBean.builder()
                .id(entity.getId())
                .name(entity.getName())
                .description(entity.getDescription())
                .type(type)
                .status(entity.getStatus() == null || entity.getStatus().isEmpty()
                        ? null : DatasourceStatus.valueOf(entity.getStatus()))
                .config(parseConfig(type, entity.getConfig()))
                .schema(schema)
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }

    public DatasourceEntity toEntity() {
        DatasourceEntity entity = new DatasourceEntity();
        entity.setId(id);
        entity.setName(name);
        entity.setDescription(description);
        entity.setType(type == null ? null : type.name());
        entity.setStatus(status == null ? null : status.name());
        // fastjson2 writes the config's fields without a class name by default, so only the type
        // column decides which class reads it back.
        entity.setConfig(config == null ? null : JSON.toJSONString(config));
        entity.setCreatedBy(createdBy);
        entity.setCreatedAt(createdAt);
        entity.setUpdatedAt(updatedAt);
        return entity;
    }

    /**
     * Returns null when the type is missing or the JSON is null or blank after trimming. Otherwise
     * the type picks the target class, with EXCEL and CSV both reading UploadFileConfig, and any
     * type not listed also yields null.
     */
    private static DatasourceConfig parseConfig(DatasourceType type, String json) {
        if (type == null || json == null || json.trim().isEmpty()) {
            return null;
        }
        switch (type) {
            case ANALYSIS_SUBJECT:
                return JSON.parseObject(json, AnalysisSubjectConfig.class);
            case METRIC_SET:
                return JSON.parseObject(json, MetricSetConfig.class);
            case BI_CATALOG_TABLE:
                return JSON.parseObject(json, BiCatalogTableConfig.class);
            case EXCEL:
            case CSV:
                return JSON.parseObject(json, UploadFileConfig.class);
            default:
                return null;
        }
    }
}
