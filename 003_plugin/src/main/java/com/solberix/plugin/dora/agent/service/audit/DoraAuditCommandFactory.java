/*
 * Creates audit commands from an operator plus the module, object type, object id, object name and
 * action, keeping the builder calls in one place.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;

/**
 * Dora 审计命令工厂。
 */
public class DoraAuditCommandFactory {
    private DoraAuditCommandFactory() {
    }

    /**
     * Arguments map one-to-one onto builder fields. Callers in this package pass DoraAuditCodes
     * constants for module, object type and action, and set other flags, such as modified, on the
     * returned command.
     */
    public static AuditCommand of(UserAuthority userAuthority, String module, String objectType, String objectId, String objectName, String action) {
        return AuditCommand.builder()
                .operator(userAuthority)
                .module(module)
                .objectType(objectType)
                .objectId(objectId)
                .objectName(objectName)
                .action(action)
                .build();
    }
}
