/*
 * Lombok data payload with column names and rows; each row stays an untyped Object shaped by the
 * JSON.
 */
package com.solberix.plugin.dora.agent.service.skill.fr.dto;

import lombok.Data;

import java.util.List;

/**
 * 报表会话的一页数据：列名与行。
 */
@Data
public class GetSessionDataResponse {
    private List<String> columns;
    private List<Object> rows;
}
