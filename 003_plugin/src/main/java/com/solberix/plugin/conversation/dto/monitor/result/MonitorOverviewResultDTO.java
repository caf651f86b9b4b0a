package com.solberix.plugin.conversation.dto.monitor.result;

import lombok.Data;

/**
 * 监控概览的查询结果
 */
@Data
public class MonitorOverviewResultDTO {
}
