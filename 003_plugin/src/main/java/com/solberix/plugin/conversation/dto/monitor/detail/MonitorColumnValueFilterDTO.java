package com.solberix.plugin.conversation.dto.monitor.detail;

import lombok.Data;

/**
 * 查询监控明细中一列可选值的条件
 */
@Data
public class MonitorColumnValueFilterDTO {
}
