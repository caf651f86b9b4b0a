package com.solberix.plugin.conversation.dto.monitor.result;

import lombok.Data;

/**
 * 监控明细中一列的可选值
 */
@Data
public class MonitorColumnValuesDTO {
}
