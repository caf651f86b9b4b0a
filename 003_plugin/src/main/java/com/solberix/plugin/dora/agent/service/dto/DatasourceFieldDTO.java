/*
 * Carries field data between callers and DatasourceFieldBean, holding the field type as a string
 * instead of the enum. Lombok generates accessors, a builder and both constructors. fromBean
 * lowercases the enum's name and toBean parses the string back with FieldType.fromString;
 * datasourceId and ordinal are not held here, so toBean takes them from the caller and fromBean
 * drops them.
 */
package com.solberix.plugin.dora.agent.service.dto;

import com.solberix.plugin.dora.agent.bean.DatasourceFieldBean;
import com.solberix.plugin.dora.agent.bean.enums.FieldType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class DatasourceFieldDTO {

    private String id;

    private String tableId;

    private String fieldName;

    private String fieldAlias;

    /**
     * Holds the lowercased FieldType constant name when built by fromBean, or null when the bean
     * had no type.
     */
    private String fieldType;

    private String description;

    private String sampleValue;

    /**
     * Copies every stored field and adds the caller's datasourceId and ordinal, so these two must
     * be supplied on each conversion.
     */
    public DatasourceFieldBean toBean(String datasourceId, Integer ordinal) {
        return DatasourceFieldBean.builder()
                .id(id)
                .datasourceId(datasourceId)
                .tableId(tableId)
                .fieldName(fieldName)
                .fieldAlias(fieldAlias)
                .fieldType(FieldType.fromString(fieldType))
                .description(description)
                .sampleValue(sampleValue)
                .ordinal(ordinal)
                .build();
    }

    /**
     * Returns null for a null bean.
     */
    public static DatasourceFieldDTO fromBean(DatasourceFieldBean bean) {
        if (bean == null) {
            return null;
        }
        return DatasourceFieldDTO.builder()
                .id(bean.getId())
                .tableId(bean.getTableId())
                .fieldName(bean.getFieldName())
                .fieldAlias(bean.getFieldAlias())
                .fieldType(bean.getFieldType() != null ? bean.getFieldType().name().toLowerCase() : null)
                .description(bean.getDescription())
                .sampleValue(bean.getSampleValue())
                .build();
    }
}
