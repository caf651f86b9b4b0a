package com.solberix.plugin.dora.agent.service.dto.audit;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Data;

import java.util.List;

/**
 * One page of audit log rows; page and size are the normalized ones used.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DoraAuditLogPageDTO {

    private Integer page;
    private Integer pageSize;
    private long total;
    private List<DoraAuditLogDTO> items;
}
