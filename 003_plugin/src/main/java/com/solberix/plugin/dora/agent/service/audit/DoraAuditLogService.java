/*
 * Declares the contract for recording audit commands around an operation supplied as a Supplier,
 * with single, attempt and batch variants. It also covers querying recorded audit logs for a given
 * user.
 */
package com.solberix.plugin.dora.agent.service.audit;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.audit.AuditCommand;
import com.solberix.plugin.dora.agent.service.dto.audit.DoraAuditLogPageDTO;
import com.solberix.plugin.dora.agent.service.dto.audit.DoraAuditLogQueryDTO;

import java.util.List;
import java.util.function.Supplier;

/**
 * Dora 审计日志记录与查询服务。
 */
public interface DoraAuditLogService {
    <T> T record(AuditCommand command, Supplier<T> operation);

    <T> T recordAttempt(AuditCommand command, Supplier<T> operation);

    <T> T recordBatch(List<AuditCommand> commands, Supplier<T> operation);

    /**
     * Takes the caller's authority alongside the query criteria.
     */
    DoraAuditLogPageDTO query(DoraAuditLogQueryDTO query, UserAuthority userAuthority);
}
