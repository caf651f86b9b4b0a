package com.solberix.plugin.conversation.audit;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One audited operation. It is written to the audit log only when modified is TRUE.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuditCommand {

    private UserAuthority operator;
    private String operatorIp;
    private String module;
    private String objectType;
    private String objectId;
    private String objectName;
    private String action;
    /**
     * Result code, e.g. SUCCESS or FAILURE.
     */
    private String result;
    private String detailJson;
    private Boolean modified;
}
