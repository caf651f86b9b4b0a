/*
 * Maps one audit log record onto the fine_dora_audit_log table through persistence annotations,
 * with Lombok generating the accessors. Rows are indexed by created_at; equality ignores
 * superclass fields because callSuper is false, so two rows with different ids but the same
 * columns compare equal.
 */
package com.solberix.plugin.dora.agent.entity.audit;

import com.fr.stable.db.entity.BaseEntity;
import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Index;
import com.fr.third.javax.persistence.Table;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One audit log row.
 */
@Entity
@Table(name = "fine_dora_audit_log", indexes = {
        @Index(name = "dora_audit_log_created_idx", columnList = "created_at")
})
@Data
@EqualsAndHashCode(callSuper = false)
public class DoraAuditLogEntity extends BaseEntity {

    @Column(name = "operator_user_id", length = 255)
    private String operatorUserId;

    @Column(name = "operator_user_name", length = 255)
    private String operatorUserName;

    @Column(name = "operator_ip", length = 255)
    private String operatorIp;

    @Column(name = "module", length = 255)
    private String module;

    @Column(name = "object_type", length = 255)
    private String objectType;

    @Column(name = "object_id", length = 255)
    private String objectId;

    // objectName and detailJson allow up to 65536 characters; the other text columns allow 255.
    @Column(name = "object_name", length = 65536)
    private String objectName;

    @Column(name = "action", length = 255)
    private String action;

    @Column(name = "result", length = 255)
    private String result;

    @Column(name = "detail_json", length = 65536)
    private String detailJson;

    @Column(name = "created_at")
    private Long createdAt;
}
