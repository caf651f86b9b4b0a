/*
 * Holds one audit log record for transfer, filled from the persisted entity through a static
 * factory that reads each entity getter into the Lombok builder. Lombok also supplies the
 * accessors, equality and string form.
 */
package com.solberix.plugin.dora.agent.service.dto.audit;

import com.solberix.plugin.dora.agent.entity.audit.DoraAuditLogEntity;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class DoraAuditLogDTO {
    private String id;
    private String operatorUserId;
    private String operatorUserName;
    private String operatorIp;
    private String module;
    private String objectType;
    private String objectId;
    private String objectName;
    private String action;
    private String result;
    private String detailJson;
    /**
     * Boxed Long rather than a primitive, so an entity without a creation time passes through as
     * null.
     */
    private Long createdAt;

    /**
     * Returns null for a null entity rather than failing; otherwise each of the twelve fields is
     * carried over as is, with no formatting or defaults.
     */
    public static DoraAuditLogDTO fromEntity(DoraAuditLogEntity entity) {
        if (entity == null) {
            return null;
        }
        return DoraAuditLogDTO.builder()
                .id(entity.getId())
                .operatorUserId(entity.getOperatorUserId())
                .operatorUserName(entity.getOperatorUserName())
                .operatorIp(entity.getOperatorIp())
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
