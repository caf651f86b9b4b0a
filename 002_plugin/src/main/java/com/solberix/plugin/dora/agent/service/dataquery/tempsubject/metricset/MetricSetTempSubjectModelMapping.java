/*
 * Lombok-generated holder for one metric set reference in a temporary subject, carrying its source
 * entry id, metric set id and name, temporary model id and name, and edit time.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectModelMapping;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * MetricSet 临时业务包模型映射。
 * <p>
 * 该对象保存 MetricSet id、名称、编辑时间等引用信息。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MetricSetTempSubjectModelMapping implements DoraTempSubjectModelMapping {
    /** 来源条目 ID。 */
    private String datasourceId;
    /** MetricSet 原始 ID，也用作主题模型 ID。 */
    private String metricSetId;
    /** MetricSet 名称，用于主题模型名称展示。 */
    private String metricSetName;
    private String tempModelId;
    private String tempModelName;
    private long metricSetEditTime;

    @Override
    public String getSourceId() {
        return metricSetId;
    }

    /**
     * A non-null ref matches if it equals the source entry id, the metric set id or the temporary
     * model id.
     */
    @Override
    public boolean matches(String ref) {
        return ref != null && (ref.equals(datasourceId)
                || ref.equals(metricSetId) || ref.equals(tempModelId));
    }
}
