/*
 * Lombok data holder carrying only the identifier of a persisted history record.
 */
package com.solberix.plugin.dora.agent.service.dto.dataquery;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 历史持久化结果。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HistoryPersistResultDTO {

    private String historyId;
}
