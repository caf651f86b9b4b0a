/*
 * Request body pairing a metric set id with the table aliases list saved as its semantic
 * configuration.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import lombok.Data;

import java.util.List;

/**
 * 保存指标集语义配置请求。
 */
@Data
public class SaveMetricSetSemanticConfigRequest {
    private String metricSetId;
    private List<TableAliasesDTO> tableAliasesList;
}
