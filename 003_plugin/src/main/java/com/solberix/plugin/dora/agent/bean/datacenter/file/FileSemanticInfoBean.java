/*
 * Carries one semantic definition of a file's sheet or field, as a Lombok data object with builder
 * and constructors, and maps it to and from the persistence entity. Both conversions assign the
 * same fourteen fields one by one, so a field added to the class must be added to both methods or
 * it is lost when saving or loading.
 */
package com.solberix.plugin.dora.agent.bean.datacenter.file;

import com.solberix.plugin.dora.agent.entity.datacenter.file.FileSemanticInfoEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 文件语义信息
 * 存储文件sheet和字段的语义定义
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileSemanticInfoBean {
    
    /**
     * 主键
     */
    private String id;
    
    /**
     * 语义键
     */
    private String semanticKey;
    
    /**
     * 文件ID
     */
    private String sourceId;
    
    /**
     * sheet标识符
     */
    private String sheetId;
    
    /**
     * sheet显示名称
     */
    private String sheetName;
    
    /**
     * 对象类型
     */
    private String objectType;
    
    /**
     * 字段ID
     */
    private String fieldId;
    
    /**
     * 字段名
     */
    private String fieldName;
    
    /**
     * 枚举值
     */
    private String enumValue;
    
    /**
     * 业务语义定义
     */
    private String businessTerms;
    
    /**
     * 字段来源描述
     */
    private String fieldSource;
    
    /**
     * 创建用户
     */
    private String createdBy;
    
    /**
     * 创建时间时间戳
     */
    private Long createdAt;
    
    /**
     * 更新时间时间戳
     */
    private Long updatedAt;
    
    /**
     * 转换为实体对象
     */
    public FileSemanticInfoEntity toEntity() {
        // Builds the entity with its no-argument constructor and then one setter per bean field,
        // so the result is never null. Fields are assigned by reference.
        FileSemanticInfoEntity entity = new FileSemanticInfoEntity();
        entity.setId(this.id);
        entity.setSemanticKey(this.semanticKey);
        entity.setSourceId(this.sourceId);
        entity.setSheetId(this.sheetId);
        entity.setSheetName(this.sheetName);
        entity.setObjectType(this.objectType);
        entity.setFieldId(this.fieldId);
        entity.setFieldName(this.fieldName);
        entity.setEnumValue(this.enumValue);
        entity.setBusinessTerms(this.businessTerms);
        entity.setFieldSource(this.fieldSource);
        entity.setCreatedBy(this.createdBy);
        // The timestamps are boxed Long values, so a null passes through as null rather than
        // becoming zero.
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        return entity;
    }
    
    /**
     * 从实体对象转换为Bean
     */
    public static FileSemanticInfoBean fromEntity(FileSemanticInfoEntity entity) {
        // A null entity gives a null bean instead of an exception, so callers that map lookup
        // results must check for null.
        if (entity == null) {
            return null;
        }
        // The builder sets the same fourteen fields that toEntity sets, in the same order, which
        // keeps the two mappings easy to compare.
        return FileSemanticInfoBean.builder()
                .id(entity.getId())
                .semanticKey(entity.getSemanticKey())
                .sourceId(entity.getSourceId())
                .sheetId(entity.getSheetId())
                .sheetName(entity.getSheetName())
                .objectType(entity.getObjectType())
                .fieldId(entity.getFieldId())
                .fieldName(entity.getFieldName())
                .enumValue(entity.getEnumValue())
                .businessTerms(entity.getBusinessTerms())
                .fieldSource(entity.getFieldSource())
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }
}
