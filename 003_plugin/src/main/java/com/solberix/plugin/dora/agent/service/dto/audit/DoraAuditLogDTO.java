/*
 * Represents one audit log record: who acted, on which module and object, the action, its result,
 * JSON detail and a creation time; fromEntity builds it from the stored entity.
 */
package com.solberix.plugin.dora.agent.service.dto.audit;

import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;
import lombok.Builder;
import lombok.Data;

/**
 * Dora 审计日志 DTO
 */
@Data
@Builder
public class DoraAuditLogDTO {
    
    private String id;
    private String operatorUserId;
    private String operatorUserName;
    private String module;
    private String objectType;
    private String objectId;
    private String objectName;
    private String action;
    private String result;
    /**
     * Passed through as the raw JSON string; nothing here parses it.
     */
    private String detailJson;
    private Long createdAt;
    
    /**
     * 从实体转换为 DTO
     */
    public static DoraAuditLogDTO fromEntity(DoraAuditLogEntity entity) {
        // A null entity yields null rather than an empty DTO, so callers must check the result.
        if (entity == null) {
            return null;
        }
        // Copies every field one-to-one through the builder with no conversion.
        return DoraAuditLogDTO.builder()
                .id(entity.getId())
                .operatorUserId(entity.getOperatorUserId())
                .operatorUserName(entity.getOperatorUserName())
                .module(entity.getModule())
                .objectType(entity.getObjectType())
                .objectId(entity.getObjectId())
                .objectName(entity.getObjectName())
                .action(entity.getAction())
                .result(entity.getResult())
                .detailJson(entity.getDetailJson())
                .createdAt(entity.getCreatedAt())
                .build();
    }
}
