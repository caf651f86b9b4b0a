/*
 * Holds one field's preload settings and converts them to and from PreloadFieldConfigBean. The
 * bean also carries a subject id, which toBean takes as a parameter and fromBean drops.
 */
package com.solberix.plugin.conversation.dto;

import com.solberix.plugin.conversation.bean.preload.PreloadFieldConfigBean;
import com.solberix.plugin.conversation.dto.preload.MetricDataFormatDTO;
import com.solberix.plugin.conversation.type.FieldPreLoadType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PreLoadFieldConfigDTO {
    private String tableId;
    private String fieldId;
    private FieldPreLoadType fieldPreloadType;
    /**
     * 是否加载字段枚举值
     */
    private boolean loadEnum;
    /**
     * 字段截断长度
     */
    private Integer dataLengthLimit;

    /**
     * 指标输出格式
     */
    private MetricDataFormatDTO metricDataFormat;

    /**
     * 是否启用字段模糊查询权限
     */
    private boolean fuzzMatch;


    /**
     * The arguments follow the field declaration order that the Lombok all-args constructor
     * expects, and a null data format stays null instead of being converted.
     */
    public static PreLoadFieldConfigDTO fromBean(PreloadFieldConfigBean fieldConfigBean) {
        return new PreLoadFieldConfigDTO(fieldConfigBean.getTableId(), fieldConfigBean.getFieldId(), fieldConfigBean.getFieldPreloadType(), fieldConfigBean.getLoadEnum(), fieldConfigBean.getDataLengthLimit(), fieldConfigBean.getDataFormat() == null ? null : MetricDataFormatDTO.fromBean(fieldConfigBean.getDataFormat()), fieldConfigBean.isFuzzMatch());
    }

    /**
     * The bean constructor takes loadEnum before fieldPreloadType, unlike this class's field
     * order, so argument positions must match the bean rather than this DTO.
     */
    public PreloadFieldConfigBean toBean(String subjectId) {
        return new PreloadFieldConfigBean(subjectId, tableId, fieldId, loadEnum, fieldPreloadType, dataLengthLimit, metricDataFormat == null ? null : metricDataFormat.toBean(), fuzzMatch);
    }
}
