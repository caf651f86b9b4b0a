/*
 * Carries one field's preload settings and converts them to and from PreloadFieldConfigBean.
 * fromBean copies the bean's values and always wraps its additive type, non-additive dimension
 * ids, window partition fields and calculate type into a new IndexAttributeDTO. toBean needs the
 * subject id from the caller, because the DTO does not hold it. When indexAttribute is null,
 * toBean uses Additive, empty lists and a null calculate type. In both directions the nested data
 * format is converted only when it is non-null.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.dto.preload.IndexAttributeDTO;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreLoadFieldConfigDTO {
    private String tableId;
    /**
     * 这里fieldId,是指在当前表中的字段id,不是通用id
     */
    private String fieldId;
    private FieldPreLoadType fieldPreloadType;
    private boolean loadEnum;
    private Integer dataLengthLimit;
    private MetricDataFormatDTO metricDataFormat;
    private boolean fuzzMatch;
    private boolean caseSensitive;

    /**
     * Null after the no-arg or seven-argument constructor; toBean then treats the field as
     * additive, with no non-additive dimensions or window partitions.
     */
    private IndexAttributeDTO indexAttribute;

    /**
     * The settings of one field without case sensitivity and index attribute, which stay unset.
     */
    public PreLoadFieldConfigDTO(String tableId, String fieldId, FieldPreLoadType fieldPreloadType, boolean loadEnum,
                                 Integer dataLengthLimit, MetricDataFormatDTO metricDataFormat, boolean fuzzMatch) {
        // With caseSensitive left false and indexAttribute left null, a later toBean call writes
        // the index defaults rather than any index settings.
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.fieldPreloadType = fieldPreloadType;
        this.loadEnum = loadEnum;
        this.dataLengthLimit = dataLengthLimit;
        this.metricDataFormat = metricDataFormat;
        this.fuzzMatch = fuzzMatch;
    }

    public static PreLoadFieldConfigDTO fromBean(PreloadFieldConfigBean fieldConfigBean) {
        // The index attribute is always built here, even when the bean's index values are null, so
        // a DTO made by fromBean never has a null indexAttribute.
        return new PreLoadFieldConfigDTO(fieldConfigBean.getTableId(),
                fieldConfigBean.getFieldId(), fieldConfigBean.getFieldPreloadType(),
                fieldConfigBean.getLoadEnum(),
                fieldConfigBean.getDataLengthLimit(), fieldConfigBean.getDataFormat() == null ? null : MetricDataFormatDTO.fromBean(fieldConfigBean.getDataFormat()),
                fieldConfigBean.isFuzzMatch(), fieldConfigBean.isCaseSensitive(),
                new IndexAttributeDTO(fieldConfigBean.getAdditiveType(),
                        fieldConfigBean.getNonAdditiveDimensionIds(),
                        fieldConfigBean.getWindowPartitionFields(),
                        fieldConfigBean.getCalculateType()));

    }

    public PreloadFieldConfigBean toBean(String subjectId) {
        // The bean constructor takes loadEnum before fieldPreloadType, the reverse of this DTO's
        // field order, so keep the positions aligned when changing arguments.
        return new PreloadFieldConfigBean(subjectId, tableId, fieldId, loadEnum, fieldPreloadType,
                dataLengthLimit, metricDataFormat == null ? null : metricDataFormat.toBean(),
                fuzzMatch, caseSensitive,
                indexAttribute == null ? AdditiveType.Additive : indexAttribute.getAdditiveType(),
                indexAttribute == null ? Collections.emptyList() : indexAttribute.getNonAdditiveDimension(),
                indexAttribute == null ? Collections.emptyList() : indexAttribute.getWindowPartitionFields(),
                indexAttribute == null ? null : indexAttribute.getCalculateType());
    }
}
