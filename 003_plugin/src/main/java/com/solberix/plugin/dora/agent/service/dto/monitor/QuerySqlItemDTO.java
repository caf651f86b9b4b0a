/*
 * Pairs a SQL string with its creation time, held as a Long.
 */
package com.solberix.plugin.dora.agent.service.dto.monitor;

import lombok.Data;

@Data
public class QuerySqlItemDTO {
    private Long createAt;

    private String sql;
}
