/*
 * Immutable pairing of a metric id with its attribution amount; both fields are final, so Lombok
 * generates getters but no setters and the values are fixed at construction.
 */
package com.solberix.plugin.conversation.bean.attribution.expression.result;

import lombok.Data;

/**
 * 对指标进行归因的结果<br>
 * 除去第一步对当前文件夹的归因，更深的文件夹应该存在归因都被映射到metric<br>
 * 具有相同的metricId的属性归因可以被合并<br>
 */
@Data
public class AttributionMetricResult {

    private final String metricId;
    /**
     * 每个属性的归因计算恒大于0，小于0的时候应该取相反数
     */
    private final Double attribution;

    public AttributionMetricResult(String metricId, Double attribution) {
        this.metricId = metricId;
        this.attribution = attribution;
    }
}
