/*
 * Converts a file dataset update task between its persistence entity and this Lombok value object
 * by copying the same twenty fields one-to-one in each direction. toEntity fills a new entity
 * through its setters, and fromEntity fills a new bean through the generated builder. Neither
 * direction transforms or validates any value, so nulls pass through unchanged.
 */
package com.solberix.plugin.dora.agent.bean.datacenter.file;

import com.solberix.plugin.dora.agent.entity.datacenter.file.FileDatasetUpdateTaskEntity;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileDatasetUpdateTaskBean {

    private String id;
    private String nodeId;
    private String sourceId;
    private String sourceAttachmentId;
    private String uploadAttachmentId;
    private String resultAttachmentId;
    private String mode;
    private String status;
    private String fileName;
    private String datasetName;
    /**
     * The row counts are boxed Integer types, so a count that was never set stays null through
     * both conversions instead of becoming zero.
     */
    private Integer importedRows;
    private Integer totalRows;
    private String operatorId;
    private String operatorName;
    private String messageKey;
    private String messageArgs;
    private String message;
    private Long createdAt;
    private Long startedAt;
    private Long finishedAt;

    /**
     * Each call returns a fresh entity, so changing it later does not change this bean's fields. A
     * field added to this class must also get a setter call here and a builder call in fromEntity,
     * or that conversion drops it without any error.
     */
    public FileDatasetUpdateTaskEntity toEntity() {
        FileDatasetUpdateTaskEntity entity = new FileDatasetUpdateTaskEntity();
        entity.setId(id);
        entity.setNodeId(nodeId);
        entity.setSourceId(sourceId);
        entity.setSourceAttachmentId(sourceAttachmentId);
        entity.setUploadAttachmentId(uploadAttachmentId);
        entity.setResultAttachmentId(resultAttachmentId);
        entity.setMode(mode);
        entity.setStatus(status);
        entity.setFileName(fileName);
        entity.setDatasetName(datasetName);
        entity.setImportedRows(importedRows);
        entity.setTotalRows(totalRows);
        entity.setOperatorId(operatorId);
        entity.setOperatorName(operatorName);
        entity.setMessageKey(messageKey);
        entity.setMessageArgs(messageArgs);
        entity.setMessage(message);
        entity.setCreatedAt(createdAt);
        entity.setStartedAt(startedAt);
        entity.setFinishedAt(finishedAt);
        return entity;
    }

    /**
     * A null entity gives back null rather than throwing, so callers must check the result before
     * using it.
     */
    public static FileDatasetUpdateTaskBean fromEntity(FileDatasetUpdateTaskEntity entity) {
        if (entity == null) {
            return null;
        }
        return FileDatasetUpdateTaskBean.builder()
                .id(entity.getId())
                .nodeId(entity.getNodeId())
                .sourceId(entity.getSourceId())
                .sourceAttachmentId(entity.getSourceAttachmentId())
                .uploadAttachmentId(entity.getUploadAttachmentId())
                .resultAttachmentId(entity.getResultAttachmentId())
                .mode(entity.getMode())
                .status(entity.getStatus())
                .fileName(entity.getFileName())
                .datasetName(entity.getDatasetName())
                .importedRows(entity.getImportedRows())
                .totalRows(entity.getTotalRows())
                .operatorId(entity.getOperatorId())
                .operatorName(entity.getOperatorName())
                .messageKey(entity.getMessageKey())
                .messageArgs(entity.getMessageArgs())
                .message(entity.getMessage())
                .createdAt(entity.getCreatedAt())
                .startedAt(entity.getStartedAt())
                .finishedAt(entity.getFinishedAt())
                .build();
    }
}
