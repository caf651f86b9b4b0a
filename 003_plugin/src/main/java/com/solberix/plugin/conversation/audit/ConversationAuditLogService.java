/*
 * Declares one call that runs a supplied operation under an audit command.
 */
package com.solberix.plugin.conversation.audit;

import java.util.function.Supplier;

public interface ConversationAuditLogService {
    <T> T record(AuditCommand command, Supplier<T> operation);
}
