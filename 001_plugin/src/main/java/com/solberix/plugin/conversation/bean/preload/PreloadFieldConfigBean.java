/*
 * Holds the preload settings for one field of a dataset table and converts them to and from the
 * stored entity. In the entity, the preload type is kept as an enum name string and the data
 * format as text written by ConversationMapper. fromEntity parses those strings back, with
 * defaults for empty values. toEntity is static and takes the bean as its argument.
 */
package com.solberix.plugin.conversation.bean.preload;

import com.solberix.plugin.conversation.entity.PreloadFieldConfigEntity;
import com.solberix.plugin.conversation.type.FieldPreLoadType;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.StringUtils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class PreloadFieldConfigBean{
    private String subjectId; // 数据集ID
    private String tableId; // 表名称
    private String fieldId;  // 字段名称
    private Boolean loadEnum;
    private FieldPreLoadType fieldPreloadType;

    private Integer dataLengthLimit;
    private MetricDataFormatBean dataFormat;
    /**
     * Primitive, so it is never null; a null flag from the entity becomes false.
     */
    private boolean fuzzMatch;

    public static PreloadFieldConfigBean fromEntity(PreloadFieldConfigEntity entity){
        MetricDataFormatBean metricDataFormatBean = null;
        // A null or empty stored format leaves dataFormat null instead of being parsed.
        if (StringUtils.isNotEmpty(entity.getDataFormat())){
            metricDataFormatBean = ConversationMapper.read(entity.getDataFormat(), MetricDataFormatBean.class);
        }
        // A null or empty type string means ALL. Any other string must exactly match an enum
        // constant name, otherwise valueOf throws IllegalArgumentException.
        FieldPreLoadType fieldPreloadType = StringUtils.isEmpty(entity.getFieldPreloadType())?FieldPreLoadType.ALL: FieldPreLoadType.valueOf(entity.getFieldPreloadType());
        // Arguments follow the field declaration order that @AllArgsConstructor uses.
        return new PreloadFieldConfigBean(entity.getSubjectId(),entity.getTableId(),entity.getFieldId(),
                entity.getLoadEnum(),fieldPreloadType,entity.getDataLengthLimit(),
                metricDataFormatBean,entity.getFuzzMatch() != null && entity.getFuzzMatch());
    }


    public static PreloadFieldConfigEntity toEntity(PreloadFieldConfigBean preloadFieldConfigBean){
        FieldPreLoadType fieldPreloadType = preloadFieldConfigBean.getFieldPreloadType();
        // A null type is stored as "", which fromEntity reads back as ALL, so null does not round
        // trip unchanged.
        String fieldPreloadTypeStr = fieldPreloadType==null? "": fieldPreloadType.name();
        String dataFormat = preloadFieldConfigBean.getDataFormat()==null? null: ConversationMapper.write(preloadFieldConfigBean.getDataFormat());
        return new PreloadFieldConfigEntity(preloadFieldConfigBean.getSubjectId(),
                preloadFieldConfigBean.getTableId(),preloadFieldConfigBean.getFieldId(),
                preloadFieldConfigBean.getLoadEnum(),fieldPreloadTypeStr,preloadFieldConfigBean.getDataLengthLimit(),
                dataFormat,preloadFieldConfigBean.isFuzzMatch());
    }
}
