package com.solberix.plugin.dora.agent.service.dto.audit;

import lombok.Data;

@Data
public class DoraAuditLogPageDTO {
}
