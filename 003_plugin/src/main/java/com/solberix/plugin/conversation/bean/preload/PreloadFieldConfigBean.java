package com.solberix.plugin.conversation.bean.preload;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.bean.common.AdditiveType;
import com.solberix.plugin.conversation.bean.common.SemiAdditiveCalculateType;
import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Collections;
import java.util.List;

/**
 * 描述：预加载字段配置信息
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreloadFieldConfigBean {
    /**
     * 这个字段在 SolbeRix 中的业务包 id
     */
    private String subjectId;

    /**
     * 这个字段在 SolbeRix 中的表 id
     */
    private String tableId;

    /**
     * SolbeRix 字段 ID
     */
    private String fieldId;

    /**
     * 维度字段是否加载枚举值
     */
    private Boolean loadEnum;

    /**
     * 预加载字段类型
     */
    private FieldPreLoadType fieldPreloadType;

    /**
     * 自定义加载长度限制
     */
    private Integer dataLengthLimit;

    /**
     * 指标数据格式
     */
    private MetricDataFormatBean dataFormat;

    /**
     * 维度字段是否支持模糊匹配
     */
    private boolean fuzzMatch;

    /**
     * 维度字段支持模糊匹配时，是否 case sensitive
     */
    private boolean caseSensitive;

    /**
     * 数据 结果字段累加类型
     */
    private AdditiveType additiveType;

    /**
     * 非累加的维度字段列表
     */
    private List<String> nonAdditiveDimensionIds;

    /**
     * 开窗分组字段列表
     */
    private List<String> windowPartitionFields;

    /**
     * 窗口计算类型
     */
    private SemiAdditiveCalculateType calculateType;

    /**
     * A null entity gives null. Empty preload, additive or calculate type strings default to ALL,
     * Additive and MAX. A non-empty string must be an exact enum constant name, or valueOf throws
     * IllegalArgumentException.
     */

    /**
     * The settings of one field without the additive and case settings, which keep their defaults.
     */
    public PreloadFieldConfigBean(String subjectId, String tableId, String fieldId, Boolean loadEnum, FieldPreLoadType fieldPreloadType, Integer dataLengthLimit, MetricDataFormatBean dataFormat, boolean fuzzMatch) {
        this.subjectId = subjectId;
        this.tableId = tableId;
        this.fieldId = fieldId;
        this.loadEnum = loadEnum;
        this.fieldPreloadType = fieldPreloadType;
        this.dataLengthLimit = dataLengthLimit;
        this.dataFormat = dataFormat;
        this.fuzzMatch = fuzzMatch;
    }
    public static PreloadFieldConfigBean fromEntity(PreloadFieldConfigEntity entity) {
        if (entity == null) {
            return null;
        }
        String dataFormatStr = entity.getDataFormat();
        MetricDataFormatBean dataFormatBean = null;
        // The data format is stored as JSON text. A null or empty string leaves the format null.
        if (StringUtils.isNotEmpty(dataFormatStr)) {
            dataFormatBean = ConversationMapper.read(dataFormatStr, MetricDataFormatBean.class);
        }
        FieldPreLoadType preLoadType = StringUtils.isEmpty(entity.getFieldPreloadType()) ?
                FieldPreLoadType.ALL : FieldPreLoadType.valueOf(entity.getFieldPreloadType());

        AdditiveType type = StringUtils.isEmpty(entity.getAdditiveType()) ?
                AdditiveType.Additive : AdditiveType.valueOf(entity.getAdditiveType());
        SemiAdditiveCalculateType calculateType = StringUtils.isEmpty(entity.getCalculateType()) ?
                SemiAdditiveCalculateType.MAX : SemiAdditiveCalculateType.valueOf(entity.getCalculateType());

        // Arguments follow the declared field order that the all-args constructor uses. A null
        // fuzzMatch or caseSensitive reads as false. Null list columns become empty lists, never
        // null.
        return new PreloadFieldConfigBean(entity.getSubjectId(), entity.getTableId(), entity.getFieldId(),
                entity.getLoadEnum(), preLoadType,
                entity.getDataLengthLimit(), dataFormatBean, entity.getFuzzMatch() != null && entity.getFuzzMatch(),
                entity.getCaseSensitive() != null && entity.getCaseSensitive(), type,
                entity.getNonAdditiveDimensions() == null ? Collections.emptyList() : ConversationMapper.
                        readList(entity.getNonAdditiveDimensions(), new TypeReference<List<String>>() {
                        }),
                entity.getWindowPartitionFields() == null ? Collections.emptyList() : ConversationMapper.
                        readList(entity.getWindowPartitionFields(), new TypeReference<List<String>>() {
                        }),
                calculateType
        );
    }

    /**
     * Enums are stored by name(), and the data format and ID lists are stored as JSON. A null
     * preload type is written as an empty string. A null format, list, additive or calculate type
     * is written as null, not empty.
     */
    public static PreloadFieldConfigEntity toEntity(PreloadFieldConfigBean bean) {
        FieldPreLoadType preloadType = bean.getFieldPreloadType();
        return new PreloadFieldConfigEntity(bean.getSubjectId(), bean.getTableId(), bean.getFieldId(),
                bean.getLoadEnum(), preloadType == null ? "" : preloadType.name(),
                bean.getDataLengthLimit(), bean.getDataFormat() == null ? null : ConversationMapper.write(bean.getDataFormat()),
                bean.isFuzzMatch(), bean.isCaseSensitive(), bean.getAdditiveType() == null ? null : bean.getAdditiveType().name(),
                bean.getNonAdditiveDimensionIds() == null ? null : ConversationMapper.write(bean.getNonAdditiveDimensionIds()),
                bean.getWindowPartitionFields() == null ? null : ConversationMapper.write(bean.getWindowPartitionFields()),
                bean.getCalculateType() == null ? null : bean.getCalculateType().name()
        );
    }
}
