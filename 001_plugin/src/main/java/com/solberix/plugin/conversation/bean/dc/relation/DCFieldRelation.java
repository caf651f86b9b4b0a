/*
 * Lombok data holder whose all-args constructor takes fieldId, fieldName, modelId, type and
 * relatedFields in that order; type is the schema package's FieldType, not the subject bean enum
 * of that name.
 */
package com.solberix.plugin.conversation.bean.dc.relation;

import com.solberix.plugin.ai.base.schema.FieldType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <p>
 * 一个字段与它可以一起分析的字段<br>
 * fieldId、fieldName、modelId 描述字段本身，type 是它在主题中的类型<br>
 * relatedFields 是与它有关联的字段列表
 * </p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DCFieldRelation {
    private String fieldId;
    private String fieldName;
    private String modelId;
    private FieldType type;
    private List<RelatedFieldInfo> relatedFields;
}
