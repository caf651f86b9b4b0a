/*
 * Holds one data-source field's descriptive data (names, alias, type, description, sample value,
 * ordinal) and converts it to and from DatasourceFieldEntity for persistence. The bean keeps the
 * type as a FieldType enum, while the entity receives it as the constant's name string, and
 * fromEntity turns that string back through FieldType.fromString.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.conversation.entity.datasource.DatasourceFieldEntity;
import com.solberix.plugin.dora.agent.bean.enums.FieldType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 数据源字段信息
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
public class DatasourceFieldBean {

    private String id;


    private String datasourceId;


    private String tableId;


    private String fieldName;


    private String fieldAlias;


    private FieldType fieldType;


    private String description;

    private String sampleValue;

    private Integer ordinal;

    /**
     * Builds a fresh entity on each call and copies every field one-to-one, including id, so a
     * null id passes through unchanged.
     */
    public DatasourceFieldEntity toEntity() {
        DatasourceFieldEntity entity = new DatasourceFieldEntity();
        entity.setId(this.id);
        entity.setDatasourceId(this.datasourceId);
        entity.setTableId(this.tableId);
        entity.setFieldName(this.fieldName);
        entity.setFieldAlias(this.fieldAlias);
        // A null type stays null rather than calling name() on null; otherwise the enum constant's
        // name string is stored.
        entity.setFieldType(this.fieldType != null ? this.fieldType.name() : null);
        entity.setDescription(this.description);
        entity.setSampleValue(this.sampleValue);
        entity.setOrdinal(this.ordinal);
        return entity;
    }

    /**
     * A null entity yields null, so callers can convert an absent lookup result without their own
     * check.
     */
    public static DatasourceFieldBean fromEntity(DatasourceFieldEntity entity) {
        if (entity == null) {
            return null;
        }
        return DatasourceFieldBean.builder()
                .id(entity.getId())
                .datasourceId(entity.getDatasourceId())
                .tableId(entity.getTableId())
                .fieldName(entity.getFieldName())
                .fieldAlias(entity.getFieldAlias())
                .fieldType(FieldType.fromString(entity.getFieldType()))
                .description(entity.getDescription())
                .sampleValue(entity.getSampleValue())
                .ordinal(entity.getOrdinal())
                .build();
    }
}
