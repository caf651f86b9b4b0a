/*
 * Carries one field's preload settings within a subject and table, and converts them to and from
 * PreloadFieldConfigEntity. The bean keeps typed values, while the entity keeps the preload type
 * as an enum name string and the data format as text written by ConversationMapper. The two static
 * methods act as a pair and must stay in step.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 字段预加载配置
 **/
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreloadFieldConfigBean {
    private String subjectId;
    private String tableId;
    private String fieldId;
    private Boolean loadEnum;
    private FieldPreLoadType fieldPreloadType;
    private Integer dataLengthLimit;
    private MetricDataFormatBean dataFormat;
    private boolean fuzzMatch;

    public static PreloadFieldConfigBean fromEntity(PreloadFieldConfigEntity entity) {
        String entityDataFormat = entity.getDataFormat();
        MetricDataFormatBean dataFormatBean = null;
        if (StringUtils.isNotEmpty(entityDataFormat)) {
            dataFormatBean = ConversationMapper.read(entityDataFormat, MetricDataFormatBean.class);
        }
        // An empty stored type means ALL; any other text must exactly match a FieldPreLoadType
        // constant name, or valueOf throws IllegalArgumentException.
        FieldPreLoadType preloadType = StringUtils.isEmpty(entity.getFieldPreloadType()) ? FieldPreLoadType.ALL : FieldPreLoadType.valueOf(entity.getFieldPreloadType());

        // Arguments follow field declaration order because Lombok's all-args constructor does; a
        // missing fuzzMatch flag defaults to true.
        return new PreloadFieldConfigBean(
                entity.getSubjectId(),
                entity.getTableId(),
                entity.getFieldId(),
                entity.getLoadEnum(),
                preloadType,
                entity.getDataLengthLimit(),
                dataFormatBean,
                entity.getFuzzMatch() == null || entity.getFuzzMatch()
        );
    }

    public static PreloadFieldConfigEntity toEntity(PreloadFieldConfigBean bean) {
        FieldPreLoadType preloadType = bean.getFieldPreloadType();
        // A null type is written as an empty string, which fromEntity reads back as ALL, and a
        // null format stays null.
        return new PreloadFieldConfigEntity(
                bean.getSubjectId(),
                bean.getTableId(),
                bean.getFieldId(),
                bean.getLoadEnum(),
                preloadType == null ? "" : preloadType.name(),
                bean.getDataLengthLimit(),
                bean.getDataFormat() == null ? null : ConversationMapper.write(bean.getDataFormat()),
                bean.isFuzzMatch()
        );
    }
}
