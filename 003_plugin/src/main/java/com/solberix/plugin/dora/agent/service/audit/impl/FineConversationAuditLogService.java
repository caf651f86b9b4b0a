/*
 * Sends audit recording for conversation operations to the Dora audit log service, but a null
 * command skips auditing and just runs the operation.
 */
package com.solberix.plugin.dora.agent.service.audit.impl;

import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.conversation.audit.ConversationAuditLogService;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.service.audit.DoraAuditLogService;

import java.util.function.Supplier;

@AutoBind
public class FineConversationAuditLogService implements ConversationAuditLogService {

    private final DoraAuditLogService auditLogService = ConversationContext.getBean(DoraAuditLogService.class);

    @Override
    public <T> T record(AuditCommand command, Supplier<T> operation) {
        // With no command there is nothing to log, so the operation's own result is returned
        // directly.
        if (command == null) {
            return operation.get();
        }
        return auditLogService.record(command, operation);
    }
}
