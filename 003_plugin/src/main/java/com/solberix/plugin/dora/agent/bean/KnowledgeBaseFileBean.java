/*
 * Copies a knowledge-base file record field for field between this builder-style bean and
 * KnowledgeBaseFileEntity. There are no enums or JSON columns, so toEntity and fromEntity mirror
 * each other exactly and every value, nulls included, passes through unchanged. Nothing here
 * derives textCharCount or estimatedTokenCount from extractedText, so whoever sets the text must
 * keep those counts consistent. A new field must be added to both methods, or it is lost on the
 * round trip.
 */
package com.solberix.plugin.dora.agent.bean;

import com.solberix.plugin.conversation.entity.knowledgebase.KnowledgeBaseFileEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 知识库中的一个文件：来源附件与从中抽取的文本及其统计。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KnowledgeBaseFileBean {

    private String id;

    private String knowledgeBaseId;

    private String attachmentId;

    private String fileName;

    private String fileType;

    private String extractedText;

    private Long extractedAt;

    /**
     * Boxed, so an unknown count stays null rather than becoming zero.
     */
    private Integer textCharCount;

    private Integer estimatedTokenCount;

    private String createdBy;

    private Long createdAt;

    private Long updatedAt;

    /**
     * Copies references only; every field is a String or a boxed number, so neither object can
     * change the other's values.
     */
    public KnowledgeBaseFileEntity toEntity() {
        KnowledgeBaseFileEntity entity = new KnowledgeBaseFileEntity();
        entity.setId(this.id);
        entity.setKnowledgeBaseId(this.knowledgeBaseId);
        entity.setAttachmentId(this.attachmentId);
        entity.setFileName(this.fileName);
        entity.setFileType(this.fileType);
        entity.setExtractedText(this.extractedText);
        entity.setExtractedAt(this.extractedAt);
        entity.setTextCharCount(this.textCharCount);
        entity.setEstimatedTokenCount(this.estimatedTokenCount);
        entity.setCreatedBy(this.createdBy);
        entity.setCreatedAt(this.createdAt);
        entity.setUpdatedAt(this.updatedAt);
        return entity;
    }

    /**
     * A null entity gives a null bean.
     */
    public static KnowledgeBaseFileBean fromEntity(KnowledgeBaseFileEntity entity) {
        if (entity == null) {
            return null;
        }
        return KnowledgeBaseFileBean.builder()
                .id(entity.getId())
                .knowledgeBaseId(entity.getKnowledgeBaseId())
                .attachmentId(entity.getAttachmentId())
                .fileName(entity.getFileName())
                .fileType(entity.getFileType())
                .extractedText(entity.getExtractedText())
                .extractedAt(entity.getExtractedAt())
                .textCharCount(entity.getTextCharCount())
                .estimatedTokenCount(entity.getEstimatedTokenCount())
                .createdBy(entity.getCreatedBy())
                .createdAt(entity.getCreatedAt())
                .updatedAt(entity.getUpdatedAt())
                .build();
    }
}
