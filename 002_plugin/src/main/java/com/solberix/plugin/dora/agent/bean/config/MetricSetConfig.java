/*
 * Identifies a metric set datasource by its id and name, and reports the METRIC_SET kind through
 * the DatasourceConfig type accessor.
 */
package com.solberix.plugin.dora.agent.bean.config;

import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 指标集配置
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class MetricSetConfig implements DatasourceConfig {
    /**
     * 指标集id
     */
    private String metricSetId;
    /**
     * 指标集名称
     */
    private String metricSetName;

    @Override
    public String getType() {
        // Returns the enum constant's name rather than a separate label.
        return DatasourceType.METRIC_SET.name();
    }
}
