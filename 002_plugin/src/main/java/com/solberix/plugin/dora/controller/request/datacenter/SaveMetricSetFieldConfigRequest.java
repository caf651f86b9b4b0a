/*
 * Request body pairing a metric set id with the preload field configuration to save for it.
 */
package com.solberix.plugin.dora.controller.request.datacenter;

import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import lombok.Data;

/**
 * 保存指标集字段配置请求。
 */
@Data
public class SaveMetricSetFieldConfigRequest {
    private String metricSetId;
    private PreLoadFieldConfigDTO fieldConfig;
}
